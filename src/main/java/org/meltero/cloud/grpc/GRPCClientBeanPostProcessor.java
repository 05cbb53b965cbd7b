/*
 * Runs before each bean's init callbacks. It finds every field carrying @GRPCClient and writes
 * into it a channel created for the annotation's service name.
 */
package org.meltero.cloud.grpc;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Sets each bean field marked @GRPCClient to a channel for the named service.
 */
public class GRPCClientBeanPostProcessor implements BeanPostProcessor {

    private final ObjectProvider<GRPCChannelFactory> channelFactory;

    public GRPCClientBeanPostProcessor(ObjectProvider<GRPCChannelFactory> channelFactory) {
        this.channelFactory = channelFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        // doWithFields also walks superclass fields, and the second lambda is the filter, so the
        // getAnnotation call in the first one only sees annotated fields.
        ReflectionUtils.doWithFields(bean.getClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            String service = field.getAnnotation(GRPCClient.class).value();
            ReflectionUtils.setField(field, bean, channelFactory.getObject().createChannel(service));
        }, field -> field.isAnnotationPresent(GRPCClient.class));
        return bean;
    }

}
