/*
 * Stops outgoing Feign requests that exceed a Redis-backed rate limit. For a Feign method marked
 * with RateLimit, it builds a key from the target host, interface and method name, and the
 * annotation key. It then runs the injected Lua script with count and time, and throws before
 * sending when the result is null, zero or above count.
 */
package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collections;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public class RateLimitInterceptor implements RequestInterceptor {

    @Resource(name = "redis03StringRedisTemplate")
    private StringRedisTemplate stringRedisTemplate;

    @Autowired
    private DefaultRedisScript<Long> redisLuaScript;

    @Override
    public void apply(RequestTemplate template) {
        Class<?> clazz = template.methodMetadata().targetType();
        String methodName = template.methodMetadata().method().getName();
        Class<?>[] parameterTypes = template.methodMetadata().method().getParameterTypes();

        // get method
        Method method = null;
        try {
            // getMethod finds only public methods; when lookup fails, method stays null and the
            // request goes out unlimited.
            method = clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {

        }
        //没找到具体method
        if (method == null) {
            return;
        }
        /*获取该方法注解*/
        RateLimit rateLimit = method.getAnnotation(RateLimit.class);
        //没有被RateLimit标记
        if (rateLimit == null) {
            return;
        }
        // 以 host-接口名-方法名-key 的格式区分唯一, host 取自 feign 目标地址
        String key = URI.create(template.feignTarget().url()).getHost() + "-" + clazz.getName() + "-" + methodName
                + "-" + rateLimit.key();
        // 通过Lua脚本计数，返回当前时间段内的访问次数
        Long number = stringRedisTemplate.execute(redisLuaScript, Collections.singletonList(key),
                String.valueOf(rateLimit.count()), String.valueOf(rateLimit.time()));
        // With count 10, a script result of 10 passes and 11 throws.
        if (number == null || number == 0 || number > rateLimit.count()) {
            /*触发限流，请求不发出*/
            throw new IllegalStateException("限流啦, redis key " + key);
        }
    }
}
