package cn.com.talrevex.spring.boot.starter.example;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.EnableSamplerLog;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * A host of the starter family: the modules register themselves; the host turns the sampler on and
 * gives the rate limiter and the Bloom filter their Redis templates.
 */
@SpringBootApplication
@EnableSamplerLog
public class ExampleApplication {

    public static void main(String[] args) {
        // the model store that the TF model factories load from, unless the command line names one
        System.setProperty(LocalTFModel.ROOT_PROPERTY, System.getProperty(LocalTFModel.ROOT_PROPERTY, "models"));
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public StringRedisTemplate redis03StringRedisTemplate(RedisConnectionFactory connectionFactory) {
        return new StringRedisTemplate(connectionFactory);
    }

    @Bean
    public StringRedisTemplate redisBloomStringRedisTemplate(RedisConnectionFactory connectionFactory) {
        return new StringRedisTemplate(connectionFactory);
    }
}
