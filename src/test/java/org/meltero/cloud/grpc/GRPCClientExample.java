/*
 * Works as both a runnable example and a test fixture. main starts a health server on a free local
 * port and boots the application with that port listed as the "health" instance. It then prints
 * the status returned through the injected @GRPCClient channel and stops the server. The static
 * helpers start servers and make blocking Health/Check calls for the tests.
 */
package org.meltero.cloud.grpc;

import io.grpc.Channel;
import io.grpc.Server;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.services.HealthStatusManager;

import java.net.InetSocketAddress;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example: calls a local health server, listed as "health", through a @GRPCClient field.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class GRPCClientExample {

    @GRPCClient("health")
    Channel channel;

    public static void main(String[] args) throws Exception {
        Server server = server(new HealthStatusManager());
        // try-with-resources closes the context before the finally block shuts the server down.
        try (ConfigurableApplicationContext context = SpringApplication.run(GRPCClientExample.class,
                "--spring.cloud.discovery.client.simple.instances.health[0].uri=http://localhost:" + server.getPort(),
                "--spring.main.banner-mode=off", "--logging.level.root=warn")) {
            System.out.println(check(context.getBean(GRPCClientExample.class).channel, ""));
        } finally {
            server.shutdownNow();
        }
    }

    static Server server(HealthStatusManager health) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with getPort.
        return NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0)).addService(health.getHealthService()).build().start();
    }

    static ServingStatus check(Channel channel, String service) {
        // When the call fails, the blocking stub throws a StatusRuntimeException instead of
        // returning a status.
        return HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.newBuilder().setService(service).build()).getStatus();
    }

}
