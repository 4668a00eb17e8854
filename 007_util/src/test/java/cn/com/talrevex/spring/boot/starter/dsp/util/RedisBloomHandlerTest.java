/*
 * Runs RedisBloomHandler, registered by its module because redis.bloom.enabled is true, against an
 * in-memory Redis server started on a free port before the context. One test covers a filter with
 * an expiry: single and batch add and exists, then delete. Another covers the Lua-backed level
 * counting and add. The last checks in a bare context that the handler bean is absent without the
 * property. Keys bf:items and bf:levels keep the tests apart within the shared server. The host
 * supplies a StringRedisTemplate under the bean name the module uses.
 */
package cn.com.talrevex.spring.boot.starter.dsp.util;

import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.operations.bloom.RedisBloomServer;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The handler as the module registers it, against the Redis stand-in.
 */
@SpringBootTest(classes = RedisBloomHandlerTest.Host.class, properties = {"redis.bloom.enabled=true", "spring.redis.host=127.0.0.1"})
class RedisBloomHandlerTest {

    // Static because the static @DynamicPropertySource and @AfterAll methods start and stop it.
    private static RedisServer redis;

    @Autowired
    private RedisBloomHandler<String, String> handler;

    @DynamicPropertySource
    static void redisPort(DynamicPropertyRegistry registry) throws IOException {
        redis = RedisBloomServer.start(0);
        registry.add("spring.redis.port", redis::getBindPort);
    }

    @AfterAll
    static void stopRedis() throws IOException {
        redis.stop();
    }

    @Test
    void filterWithExpiryTakesItemsAndGoes() {
        // The last argument is the expiry, as the TTL check that follows bounds it at 100.
        handler.createFilterWithExpire("bf:items", 0.01, 1000, 100);
        long ttl = handler.getExpire("bf:items");
        assertTrue(ttl > 0 && ttl <= 100);
        // add is true only when the item was new, so the repeat gives false.
        assertTrue(handler.add("bf:items", "x"));
        assertFalse(handler.add("bf:items", "x"));
        assertTrue(handler.exists("bf:items", "x"));
        assertFalse(handler.exists("bf:items", "y"));
        // Results are per item in argument order: x was already present, z is new.
        assertArrayEquals(new Boolean[]{false, true}, handler.addMulti("bf:items", "x", "z"));
        // w was never added, so its slot is false.
        assertArrayEquals(new Boolean[]{true, true, false}, handler.existsMulti("bf:items", "x", "z", "w"));
        assertTrue(handler.delete("bf:items"));
        // After delete the key is gone, so hasBloom reports no filter.
        assertFalse(handler.hasBloom("bf:items"));
    }

    @Test
    void luaScriptsCountLevels() {
        // saveBloom climbs one level per call up to the limit 3 and stays there on the fourth
        // call.
        assertEquals(1, handler.saveBloom("bf:levels", "u", 3));
        assertEquals(2, handler.saveBloom("bf:levels", "u", 3));
        assertEquals(3, handler.saveBloom("bf:levels", "u", 3));
        assertEquals(3, handler.saveBloom("bf:levels", "u", 3));
        // The asserted results fit a count of one past the levels holding the item: u fills all 3
        // and gives 4, with limit 2 it gives 3, and the unseen v gives 1.
        assertEquals(4, handler.checkBloomTimes("bf:levels", "u", 3));
        assertEquals(3, handler.checkBloomTimes("bf:levels", "u", 2));
        assertEquals(1, handler.checkBloomTimes("bf:levels", "v", 3));
        // luaAdd returns 1 for a new item and 0 for a repeat.
        assertEquals(1, handler.luaAdd("bf:levels", "w"));
        assertEquals(0, handler.luaAdd("bf:levels", "w"));
    }

    @Test
    void noHandlerUnlessEnabled() {
        // Without redis.bloom.enabled the module's handler bean, named getBean, is not registered.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(RedisBloomConfiguration.class))
                .run(context -> assertFalse(context.containsBean("getBean")));
    }

    @EnableAutoConfiguration
    static class Host {
        /**
         * Registered under the bean name the example application also declares for the Bloom
         * filter.
         */
        @Bean
        StringRedisTemplate redisBloomStringRedisTemplate(RedisConnectionFactory connectionFactory) {
            return new StringRedisTemplate(connectionFactory);
        }
    }
}
