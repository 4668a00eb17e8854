/*
 * Registers the Lua counting script, the rate-limit properties and the interceptor as beans for
 * the rate limiter to use.
 */
package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * 限流所需的bean; DubboRateLimitFilter 由 dubbo 按 setter 名注入这些bean
 */
@Configuration
public class RateLimitConfiguration {

    /**
     * 计数脚本: KEYS[1] 计一次调用, 首次计数时设置 ARGV[2] 秒的过期时间, 返回当前窗口内的次数
     */
    private static final String RATE_LIMIT_LUA = "local count = redis.call('incr', KEYS[1])\n"
            + "if tonumber(count) == 1 then\n"
            + "    redis.call('expire', KEYS[1], ARGV[2])\n"
            + "end\n"
            + "return count";

    @Bean
    public DefaultRedisScript<Long> redisLuaScript() {
        // Long matches the integer that INCR yields and the script returns as a Redis integer
        // reply.
        return new DefaultRedisScript<>(RATE_LIMIT_LUA, Long.class);
    }

    @Bean
    public RateLimitProperties rateLimitProperties() {
        return new RateLimitProperties();
    }

    @Bean
    public RateLimitInterceptor rateLimitInterceptor() {
        return new RateLimitInterceptor();
    }
}
