package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.lang.reflect.Method;

/**
 * Feign calls apply for each outgoing request built from a client interface method.
 */
public class RateLimitInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        Class<?> clazz = template.request().requestTemplate().methodMetadata().targetType();
        String methodName = template.request().requestTemplate().methodMetadata().method().getName();
        Class<?>[] parameterTypes = template.request().requestTemplate().methodMetadata().method().getParameterTypes();

        // get method
        Method method = null;
        try {
            // getMethod finds public methods, inherited ones included; name plus parameter types
            // select a single overload.
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {

        }

    }
}
