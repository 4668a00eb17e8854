package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

/**
 * 限流配置
 */
public class RateLimitProperties {

}
