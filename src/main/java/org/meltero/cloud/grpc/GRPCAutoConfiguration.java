/*
 * Registers the client-side beans: a resolver factory over the application's DiscoveryClient, a
 * channel factory that resolves targets through it, and a post-processor that fills @GRPCClient
 * fields from the channel factory.
 */
package org.meltero.cloud.grpc;

import org.meltero.cloud.grpc.discovery.DiscoveryGRPCChannelFactory;
import org.meltero.cloud.grpc.discovery.DiscoveryNameResolverFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;

/**
 * Creates the channel factory, its resolver factory and the @GRPCClient field setter.
 */
@AutoConfiguration
public class GRPCAutoConfiguration {

    @Bean
    public DiscoveryNameResolverFactory discoveryNameResolverFactory(DiscoveryClient discoveryClient) {
        return new DiscoveryNameResolverFactory(discoveryClient);
    }

    @Bean
    public GRPCChannelFactory grpcChannelFactory(DiscoveryNameResolverFactory discoveryNameResolverFactory) {
        return new DiscoveryGRPCChannelFactory(discoveryNameResolverFactory);
    }

    /**
     * Static so Spring can create this post-processor without first creating the configuration
     * class, and the ObjectProvider defers fetching the channel factory until a field needs it.
     */
    @Bean
    public static GRPCClientBeanPostProcessor grpcClientBeanPostProcessor(ObjectProvider<GRPCChannelFactory> grpcChannelFactory) {
        return new GRPCClientBeanPostProcessor(grpcChannelFactory);
    }

}
