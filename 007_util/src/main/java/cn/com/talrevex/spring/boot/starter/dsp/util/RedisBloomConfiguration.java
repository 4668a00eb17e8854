/*
 * Registers an untyped RedisBloomHandler bean only when the property redis.bloom.enabled is
 * "true"; the container then injects the handler's template.
 */
package cn.com.talrevex.spring.boot.starter.dsp.util;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * RedisBloomHandler
 */
@Configuration
public class RedisBloomConfiguration {

    /**
     * 初始化bean
     */
    @Bean
    @ConditionalOnProperty(value = "redis.bloom.enabled", havingValue = "true")
    public RedisBloomHandler getBean() {
        return new RedisBloomHandler<>();
    }

}
