/*
 * Declares how gRPC channels to a host are built, optionally with client interceptors.
 */
package org.meltero.cloud.grpc;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;

import java.util.List;

public interface GRPCChannelFactory {

    Channel createChannel(String host);

    Channel createChannel(String host, List<ClientInterceptor> interceptorList);

}
