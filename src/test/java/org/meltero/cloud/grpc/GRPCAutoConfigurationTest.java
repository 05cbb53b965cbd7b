/*
 * Starts two local health servers, lists both as instances of "health" in the simple discovery
 * properties, and boots the example application against them. The tests call through the
 * @GRPCClient field and through the channel factory directly. The last test narrows the listing to
 * the second server and publishes a heartbeat. It expects later calls to land there, which relies
 * on the resolver factory forwarding heartbeats to the channel's resolver.
 */
package org.meltero.cloud.grpc;

import static io.grpc.health.v1.HealthCheckResponse.ServingStatus.SERVING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.meltero.cloud.grpc.GRPCClientExample.check;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.protobuf.services.HealthStatusManager;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.discovery.event.HeartbeatEvent;
import org.springframework.cloud.client.discovery.simple.SimpleDiscoveryProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Channels to local gRPC servers through the example application.
 */
@SpringBootTest(classes = GRPCClientExample.class)
class GRPCAutoConfigurationTest {

    // Listed as "health"; only two answers Health/Check for "two".
    static Server one;
    static Server two;

    @Autowired
    GRPCChannelFactory channelFactory;

    @Autowired
    SimpleDiscoveryProperties discoveryProperties;

    @Autowired
    ApplicationEventPublisher publisher;

    @Autowired
    GRPCClientExample example;

    @BeforeAll
    static void start() throws Exception {
        // A fresh HealthStatusManager reports SERVING for the empty service name, which is what
        // the checks of "" rely on.
        one = GRPCClientExample.server(new HealthStatusManager());
        HealthStatusManager health = new HealthStatusManager();
        health.setStatus("two", SERVING);
        two = GRPCClientExample.server(health);
    }

    @DynamicPropertySource
    static void instances(DynamicPropertyRegistry registry) {
        String prefix = "spring.cloud.discovery.client.simple.instances.";
        // The suppliers read the ports when the property is resolved, after start has set the
        // static fields.
        registry.add(prefix + "health[0].uri", () -> "http://localhost:" + one.getPort());
        registry.add(prefix + "health[1].uri", () -> "http://localhost:" + two.getPort());
    }

    @Test
    void grpcClientFieldIsSetAndAnswered() {
        assertEquals(SERVING, check(example.channel, ""));
    }

    @Test
    void givenInterceptorRunsOnTheCall() {
        // A one-element array lets the anonymous interceptor record the method name it sees.
        String[] seen = new String[1];
        check(channelFactory.createChannel("health", List.of(new ClientInterceptor() {
            @Override
            public <Q, R> ClientCall<Q, R> interceptCall(MethodDescriptor<Q, R> method, CallOptions options, Channel next) {
                seen[0] = method.getFullMethodName();
                return next.newCall(method, options);
            }
        })), "");
        assertEquals("grpc.health.v1.Health/Check", seen[0]);
    }

    @Test
    void heartbeatMovesCallsToTheNewInstance() {
        // Makes a first resolution and connection happen before the instance list changes.
        check(example.channel, "");
        // Replaces the listing so that only the second server is an instance of "health"; a check
        // of "two" answered by the first server would not return SERVING.
        discoveryProperties.getInstances().put("health", List.of(new DefaultServiceInstance(null, "health", "localhost", two.getPort(), false)));
        publisher.publishEvent(new HeartbeatEvent(this, "changed"));
        assertEquals(SERVING, check(example.channel, "two"));
    }

}
