/*
 * Drives a DiscoveryNameResolver directly, with the test class standing in as both the
 * DiscoveryClient it queries and the listener it reports to. The overridden getInstances counts
 * lookups and throws while instances is null. The listener counts address publications and keeps
 * the last error. The tests check how failed and empty lookups are reported, that reordered
 * addresses are not published again, that a repeated heartbeat value skips the lookup, and that a
 * second shutdown leaves the shared timer's reference count alone.
 */
package org.meltero.cloud.grpc.discovery;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.grpc.Attributes;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.internal.GrpcUtil;
import io.grpc.internal.SharedResourceHolder;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryClient;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;

/**
 * DiscoveryNameResolver's rules, with a DiscoveryClient and a listener of the test's own.
 */
class DiscoveryNameResolverTest extends SimpleDiscoveryClient implements NameResolver.Listener {

    List<ServiceInstance> instances;
    int lookups;
    int published;
    Status error;

    /**
     * JUnit makes a new instance for each test method, so each test starts with a fresh resolver
     * and zeroed counters.
     */
    final DiscoveryNameResolver resolver = new DiscoveryNameResolver("svc", this, Attributes.EMPTY, GrpcUtil.TIMER_SERVICE);

    DiscoveryNameResolverTest() {
        super(new SimpleDiscoveryProperties());
    }

    @Override
    public List<ServiceInstance> getInstances(String serviceId) {
        lookups++;
        if (instances == null) {
            throw new IllegalStateException("discovery down");
        }
        return instances;
    }

    @Override
    public void onAddresses(List<EquivalentAddressGroup> servers, Attributes attributes) {
        published++;
    }

    @Override
    public void onError(Status error) {
        this.error = error;
    }

    private static ServiceInstance instance(String host, int port) {
        return new DefaultServiceInstance(host, "svc", host, port, false);
    }

    @Test
    void failedOrEmptyLookupIsReportedAsError() {
        // instances is still null here, so the lookup made on start throws.
        resolver.start(this);
        assertEquals(Status.Code.UNAVAILABLE, error.getCode());
        instances = List.of();
        resolver.refresh();
        assertEquals(Status.Code.UNAVAILABLE, error.getCode());
        assertEquals(0, published);
    }

    @Test
    void sameAddressesInAnotherOrderAreNotPublishedAgain() {
        instances = List.of(instance("a", 1), instance("b", 2));
        resolver.start(this);
        instances = List.of(instance("b", 2), instance("a", 1));
        resolver.refresh();
        // Only the publication from start is counted.
        assertEquals(1, published);
    }

    @Test
    void repeatedHeartbeatValueCausesNoLookup() {
        resolver.start(this);
        resolver.heartbeat(new HeartbeatEvent(this, 1L));
        resolver.heartbeat(new HeartbeatEvent(this, 1L));
        // One lookup comes from start and one from the first heartbeat; the second heartbeat
        // carries the same value.
        assertEquals(2, lookups);
    }

    @Test
    void secondShutdownDoesNotReleaseTheTimerAgain() {
        // Holds the test's own reference to the shared timer, which keeps it alive across the
        // resolver's start and shutdowns.
        ScheduledExecutorService timer = SharedResourceHolder.get(GrpcUtil.TIMER_SERVICE);
        resolver.start(this);
        resolver.shutdown();
        resolver.shutdown();
        // A second release would have taken the test's own reference.
        assertDoesNotThrow(() -> SharedResourceHolder.release(GrpcUtil.TIMER_SERVICE, timer));
    }

}
