/*
 * Resolves a service name to socket addresses by asking a Spring Cloud DiscoveryClient for
 * instances and passing their host/port pairs to the gRPC listener. start stores the listener,
 * acquires the shared timer executor and resolves once. Later lookups come from refresh or from
 * heartbeat events whose value the HeartbeatMonitor reports as changed. The volatile resolving and
 * shutdown flags, set under the resolver's monitor, let only one lookup run at a time and stop
 * lookups after shutdown. A result with the same host/port set as the last published one is not
 * sent again; a failed or empty lookup is reported as UNAVAILABLE.
 */
package org.meltero.cloud.grpc.discovery;

import com.google.common.collect.Lists;

import io.grpc.Attributes;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.internal.SharedResourceHolder;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Equator;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.client.discovery.event.HeartbeatMonitor;
import org.springframework.context.event.EventListener;

public class DiscoveryNameResolver extends NameResolver {

    private final String name;
    private final DiscoveryClient client;
    /**
     * Acquired in start and released in shutdown through SharedResourceHolder, which counts
     * references to the shared executor.
     */
    private final SharedResourceHolder.Resource<ScheduledExecutorService> timerServiceResource;

    /**
     * Null before start; shutdown reassigns it to whatever release returns.
     */
    private ScheduledExecutorService timerServiceHolder;

    private Listener listener;
    /**
     * Read without the lock in resolve as a quick check; run checks it again under the lock before
     * setting it.
     */
    private volatile boolean resolving;
    private volatile boolean shutdown;

    public DiscoveryNameResolver(String name, DiscoveryClient client, Attributes attributes, SharedResourceHolder.Resource<ScheduledExecutorService> timerServiceResource) {
        this.name = name;
        this.client = client;
        this.timerServiceResource = timerServiceResource;
    }

    private HeartbeatMonitor monitor = new HeartbeatMonitor();

    @EventListener(HeartbeatEvent.class)
    public void heartbeat(HeartbeatEvent event) {
        // update returns true only when the value differs from the last one seen, so repeated
        // identical heartbeats do not trigger a lookup.
        if (monitor.update(event.getValue())) {
            refresh();
        }
    }

    @Override
    public String getServiceAuthority() {
        return name;
    }

    @Override
    public void start(Listener listener) {
        this.listener = listener;
        timerServiceHolder = SharedResourceHolder.get(timerServiceResource);
        resolve();
    }

    @Override
    public final synchronized void refresh() {
        // Before start the listener is null, so refresh does nothing.
        if (listener != null) {
            resolve();
        }
    }

    @Override
    public void shutdown() {
        // A second call returns here, so the shared executor is released at most once.
        if (shutdown) {
            return;
        }
        shutdown = true;
        // Null when start never ran, so there is nothing to release.
        if (timerServiceHolder != null) {
            timerServiceHolder = SharedResourceHolder.release(timerServiceResource, timerServiceHolder);
        }
    }

    private void resolve() {
        if (resolving || shutdown) {
            return;
        }
        resolveRunnable.run();
    }

    public final Runnable resolveRunnable = new Runnable() {

        // Last published list. It starts empty, so the first non-empty lookup never matches it and
        // is always published.
        private List<ServiceInstance> serviceInstances = Lists.newArrayList();

        @Override
        public void run() {
            // Test-and-set under the resolver's monitor, the same one refresh holds, so two
            // threads cannot both start a lookup.
            synchronized (DiscoveryNameResolver.this) {
                if (shutdown) {
                    return;
                }
                if (resolving) {
                    return;
                }
                resolving = true;
            }
            final Listener savedListener = listener;
            try {
                List<ServiceInstance> newServiceInstanceList;
                try {
                    newServiceInstanceList = client.getInstances(name);
                } catch (Exception e) {
                    // The return still runs the finally block, which clears resolving so a later
                    // refresh can retry.
                    savedListener.onError(Status.UNAVAILABLE.withCause(e));
                    return;
                }
                if (CollectionUtils.isNotEmpty(newServiceInstanceList)) {
                    // unchanged host/port set: nothing to publish
                    if (isSameServiceInstanceList(newServiceInstanceList)) {
                        return;
                    }
                    // Stored before publishing, so the next lookup is compared with this list.
                    this.serviceInstances = newServiceInstanceList;
                    List<EquivalentAddressGroup> equivalentAddressGroups = serviceInstances.stream().map(new Function<ServiceInstance, EquivalentAddressGroup>() {
                        @Override
                        public EquivalentAddressGroup apply(ServiceInstance serviceInstance) {
                            // Each instance becomes its own single-address group. For example,
                            // hosts a and b on port 8080 give two groups.
                            return new EquivalentAddressGroup(new InetSocketAddress(serviceInstance.getHost(), serviceInstance.getPort()));
                        }
                    }).collect(Collectors.toList());
                    listener.onAddresses(equivalentAddressGroups, Attributes.EMPTY);
                } else {
                    // A null or empty list lands here. The last published list is kept, so if the
                    // same instances come back later they match it and are not published again.
                    savedListener.onError(Status.UNAVAILABLE.withCause(new RuntimeException("UNAVAILABLE: NameResolver '" + name + "' returned an empty list")));
                }
            } finally {
                // Runs on every exit path, including the early returns and errors above.
                synchronized (DiscoveryNameResolver.this) {
                    resolving = false;
                }
            }
        }

        private boolean isSameServiceInstanceList(List<ServiceInstance> newServiceInstances) {
            // Compares the lists as multisets by host and port only, ignoring order and all other
            // instance fields. [A, A] and [A] differ because counts must match.
            return CollectionUtils.isEqualCollection(newServiceInstances, serviceInstances, new Equator<ServiceInstance>() {
                @Override
                public boolean equate(ServiceInstance serviceInstance, ServiceInstance o) {
                    if (!Objects.equals(serviceInstance.getHost(), o.getHost())) {
                        return false;
                    }
                    if (!Objects.equals(serviceInstance.getPort(), o.getPort())) {
                        return false;
                    }
                    return true;
                }

                @Override
                public int hash(ServiceInstance serviceInstance) {
                    // Hashing by port alone agrees with equate, since equal host and port imply
                    // equal port. Instances that share a port are then told apart by equate.
                    return serviceInstance.getPort();
                }

            });
        }
    };

}
