/*
 * Checks that @RateLimit stops calls on two remote paths: a Dubbo service exported and referenced
 * over a real dubbo socket, and a Feign client that calls this test's own web server. Before the
 * context starts, redisAndDubboPorts starts an in-memory Redis server on a free port, reserves a
 * free port for Dubbo and publishes both as properties. The Redis server is stopped after all
 * tests. Static AtomicIntegers count the calls that reach the provider or endpoint. The two tests
 * use different keys, hello and ping, so their counters in the shared Redis do not mix.
 */
package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.operations.bloom.RedisBloomServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A host with this module, Dubbo and Feign, counting in the Redis stand-in.
 */
@SpringBootTest(classes = RateLimitTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.cloud.openfeign.lazy-attributes-resolution=true", "spring.redis.host=127.0.0.1",
                "dubbo.application.name=rate-limit-test", "dubbo.registry.address=N/A", "dubbo.protocol.name=dubbo",
                "dubbo.protocol.host=127.0.0.1", "dubbo.scan.base-packages=cn.com.talrevex.spring.boot.starter.dsp.rateLimiter"})
class RateLimitTest {

    // Static because the @DynamicPropertySource and @AfterAll methods that start and stop it are
    // static.
    private static RedisServer redis;

    // Only limited carries the annotation, so unlimited serves as the control that passes freely.
    public interface GreetingService {
        /**
         * A count of 2 with time 60 lets two calls through; the test expects the consumer to get
         * null on the third.
         */
        @RateLimit(key = "hello", count = 2, time = 60)
        String limited(String name);

        String unlimited(String name);
    }

    // Exported because dubbo.scan.base-packages names this package.
    @DubboService
    static class GreetingServiceImpl implements GreetingService {
        /**
         * Never reset and shared by the whole JVM, so the assertion of exactly 2 holds only while
         * one test calls limited.
         */
        static final AtomicInteger CALLS = new AtomicInteger();

        @Override
        public String limited(String name) {
            CALLS.incrementAndGet();
            return "hello " + name;
        }

        @Override
        public String unlimited(String name) {
            return "hi " + name;
        }
    }

    // The random port is known only after the web server starts, which is why the properties turn
    // on lazy Feign attribute resolution.
    @FeignClient(name = "limited", url = "http://127.0.0.1:${local.server.port}")
    interface PingClient {
        @RateLimit(key = "ping", count = 2, time = 60)
        @GetMapping("/ping")
        String ping();
    }

    // injvm = false sends the call over the dubbo protocol to the reserved port instead of
    // invoking the provider in-process.
    @DubboReference(url = "dubbo://127.0.0.1:${dubbo.protocol.port}", injvm = false)
    private GreetingService greetingService;

    @Autowired
    private PingClient pingClient;

    // Runs before the context is built; the suppliers are read later, once Spring resolves the
    // properties.
    @DynamicPropertySource
    static void redisAndDubboPorts(DynamicPropertyRegistry registry) throws IOException {
        redis = RedisBloomServer.start(0);
        registry.add("spring.redis.port", redis::getBindPort);
        // The socket only borrows a free port and is closed at the end of the try, so Dubbo can
        // bind that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            int dubboPort = socket.getLocalPort();
            registry.add("dubbo.protocol.port", () -> dubboPort);
        }
    }

    @AfterAll
    static void stopRedis() throws IOException {
        redis.stop();
    }

    @Test
    void dubboCallsPastTheLimitDoNotReachTheProvider() {
        assertEquals("hello a", greetingService.limited("a"));
        assertEquals("hello b", greetingService.limited("b"));
        // The third call within the window returns null and the provider is not invoked, so CALLS
        // stays at 2.
        assertNull(greetingService.limited("c"));
        assertEquals(2, GreetingServiceImpl.CALLS.get());
        // Five calls to the unannotated method all succeed, which shows the limit is per annotated
        // method and not per service.
        IntStream.range(0, 5).forEach(i -> assertEquals("hi " + i, greetingService.unlimited(String.valueOf(i))));
    }

    @Test
    void feignCallsPastTheLimitDoNotGoOut() {
        assertEquals("pong", pingClient.ping());
        assertEquals("pong", pingClient.ping());
        // On Feign the blocked call throws IllegalStateException instead of returning null, and no
        // request is sent, so PINGS stays at 2.
        assertThrows(IllegalStateException.class, pingClient::ping);
        assertEquals(2, Host.PINGS.get());
    }

    @EnableAutoConfiguration
    @EnableFeignClients(clients = PingClient.class)
    @RestController
    static class Host {
        static final AtomicInteger PINGS = new AtomicInteger();

        @GetMapping("/ping")
        String ping() {
            PINGS.incrementAndGet();
            return "pong";
        }

        /**
         * A StringRedisTemplate under the same bean name that the example application declares for
         * the rate limiter.
         */
        @Bean
        StringRedisTemplate redis03StringRedisTemplate(RedisConnectionFactory connectionFactory) {
            return new StringRedisTemplate(connectionFactory);
        }
    }
}
