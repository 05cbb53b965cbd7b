/*
 * Builds a new gRPC channel on each call, with optional client interceptors and no TLS, and has
 * the shared DiscoveryNameResolverFactory resolve its target name.
 */
package org.meltero.cloud.grpc.discovery;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannelBuilder;

import java.util.List;

import org.meltero.cloud.grpc.GRPCChannelFactory;

/**
 * Creates plaintext channels to services that the DiscoveryClient knows by name.
 */
public class DiscoveryGRPCChannelFactory implements GRPCChannelFactory {

    private final DiscoveryNameResolverFactory nameResolverFactory;

    public DiscoveryGRPCChannelFactory(DiscoveryNameResolverFactory nameResolverFactory) {
        this.nameResolverFactory = nameResolverFactory;
    }

    @Override
    public Channel createChannel(String host) {
        return createChannel(host, List.of());
    }

    @Override
    public Channel createChannel(String host, List<ClientInterceptor> interceptorList) {
        return ManagedChannelBuilder.forTarget(host)
                .nameResolverFactory(nameResolverFactory)
                .intercept(interceptorList)
                .usePlaintext()
                .build();
    }

}
