/*
 * Serves as the name resolver factory for channels, turning each target into a
 * DiscoveryNameResolver that looks the service up through the DiscoveryClient. It remembers every
 * resolver it makes, and forwards heartbeat events published in the Spring context to each one so
 * it can look again.
 */
package org.meltero.cloud.grpc.discovery;

import io.grpc.Attributes;
import io.grpc.NameResolver;
import io.grpc.internal.GrpcUtil;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.context.event.EventListener;

/**
 * Makes a DiscoveryNameResolver for each channel and hands discovery heartbeats on to them.
 */
public class DiscoveryNameResolverFactory extends NameResolver.Factory {

    private final DiscoveryClient client;
    /**
     * Weak keys let a resolver drop out once nothing else references it, and the synchronized
     * wrapper orders adds against the snapshot taken in heartbeat.
     */
    private final Set<DiscoveryNameResolver> resolvers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public DiscoveryNameResolverFactory(DiscoveryClient client) {
        this.client = client;
    }

    @Override
    public NameResolver newNameResolver(URI targetUri, NameResolver.Args args) {
        // A bare target "name" arrives as discovery:///name.
        String name = targetUri.getPath().substring(1);
        DiscoveryNameResolver resolver = new DiscoveryNameResolver(name, client, Attributes.EMPTY, GrpcUtil.TIMER_SERVICE);
        resolvers.add(resolver);
        return resolver;
    }

    @Override
    public String getDefaultScheme() {
        return "discovery";
    }

    @EventListener(HeartbeatEvent.class)
    public void heartbeat(HeartbeatEvent event) {
        // Iterates a copy, so resolvers added while a heartbeat is being delivered do not disturb
        // the loop.
        List.copyOf(resolvers).forEach(resolver -> resolver.heartbeat(event));
    }

}
