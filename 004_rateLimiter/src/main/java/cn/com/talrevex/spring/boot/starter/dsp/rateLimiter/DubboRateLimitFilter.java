/*
 * Throttles consumer-side Dubbo calls to interface methods marked with RateLimit by counting them
 * in Redis. Each call's method is found by reflection on the invoker's interface, and calls with
 * no URL, a blank host, an unresolved method or no annotation go straight to the provider.
 * Otherwise a key is built and a Lua script is run with the annotation's count and time. The call
 * is then either forwarded or answered with an empty default result without reaching the provider.
 */
package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.AsyncRpcResult;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * Dubbo限流实现。client 端触发
 */
@Activate(group = "consumer")
public class DubboRateLimitFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(DubboRateLimitFilter.class);

    /**
     * The Redis template is chosen by bean name, which the setter below matches.
     */
    @Resource(name = "redis03StringRedisTemplate")
    private StringRedisTemplate stringRedisTemplate;

    /**
     * Runs once per rate-limited call, and its Long result is read as the call count in the
     * current window.
     */
    @Autowired
    private DefaultRedisScript<Long> redisLuaScript;

    @Autowired
    private RateLimitProperties rateLimitProperties;

    /**
     * Dubbo creates this filter itself and injects Spring beans through setters, by the bean name
     * that the setter names.
     */
    public void setRedis03StringRedisTemplate(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    public void setRedisLuaScript(DefaultRedisScript<Long> redisLuaScript) {
        this.redisLuaScript = redisLuaScript;
    }

    public void setRateLimitProperties(RateLimitProperties rateLimitProperties) {
        this.rateLimitProperties = rateLimitProperties;
    }

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        /*没有地址，直接放行*/
        URL url = invoker.getUrl();
        if (Objects.isNull(url)) {
            return invoker.invoke(invocation);
        }
        /*没有主机地址，直接放行*/
        String host = url.getHost();
        if (StringUtils.isBlank(host)) {
            return invoker.invoke(invocation);
        }

        Class<?> clazz = invoker.getInterface();
        String methodName = invocation.getMethodName();
        /*获取方法资源*/
        Method method = null;
        try {
            // The invocation's parameter types pick the right overload; a missing method is
            // printed and the call is left unlimited.
            method = clazz.getMethod(methodName, invocation.getParameterTypes());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        //没找到具体method
        if (method == null) {
            return invoker.invoke(invocation);
        }
        /*获取该方法注解*/
        RateLimit rateLimit = method.getAnnotation(RateLimit.class);
        //没有被RateLimit标记
        if (rateLimit == null) {
            return invoker.invoke(invocation);
        }

        // 以 host-接口名-方法名-key 的格式区分唯一
        StringBuilder stringBuilder = new StringBuilder();
        // Host "h", interface "p.Api", method "get" and key "k" give "h-p.Api-get-k", so every
        // consumer calling that host and method shares one counter.
        stringBuilder.append(host).append("-").append(clazz.getName()).append("-").append(methodName).append("-")
                .append(rateLimit.key());
        log.info("限流啦, redis key{}", stringBuilder.toString());

        List<String> keys = Collections.singletonList(stringBuilder.toString());
        // 通过Lua脚本计数，返回当前时间段内的访问次数
        Long number = stringRedisTemplate.execute(redisLuaScript, keys, String.valueOf(rateLimit.count()),
                String.valueOf(rateLimit.time()));
        // A null or zero result is rejected just like an exceeded count: with count 10, a result
        // of 11 returns an empty result, while 10 proceeds.
        if (number == null || number == 0) {
            /*触发限流，不调用服务，返回空结果*/
            return AsyncRpcResult.newDefaultAsyncResult(invocation);
        } else if (number > rateLimit.count()) {
            /*触发限流，不调用服务，返回空结果*/
            return AsyncRpcResult.newDefaultAsyncResult(invocation);
        }
        // This is reached only when the call is within the limit, just before it is forwarded.
        log.info("限流时间段内访问第：{} 次", number);
        //默认执行后续操作
        return invoker.invoke(invocation);
    }

}
