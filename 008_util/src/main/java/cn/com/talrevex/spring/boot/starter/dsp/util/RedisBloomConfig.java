/*
 * Registers a RedisBloomHandler bean unless redis.bloom.flag is set to false; when the property is
 * absent, the bean is still created.
 */
package cn.com.talrevex.spring.boot.starter.dsp.util;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "redis.bloom.flag",matchIfMissing = true)
public class RedisBloomConfig {

    /**
     * The method name, redisBloomHandler, becomes the bean's name.
     */
    @Bean
    public RedisBloomHandler redisBloomHandler(){
        return new RedisBloomHandler();
    }
}
