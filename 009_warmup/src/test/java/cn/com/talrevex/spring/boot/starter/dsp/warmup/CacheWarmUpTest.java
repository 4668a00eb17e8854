/*
 * Starts a Eureka server and two instances of one application, all on loopback in one JVM, to show
 * that a starting instance copies its peer's local caches. The running instance has warm-up off.
 * The test fills its Guava and Caffeine caches and checks that its /local/getCacheMap endpoint
 * answers only with the shared token, returning each cache under bean name and field name. It then
 * waits until Eureka lists the application and starts the second instance with warm-up on. That
 * instance's own caches must already hold the peer's entries when startup returns. The @AfterAll
 * method closes every context that was started, even if the test fails midway.
 */
package cn.com.talrevex.spring.boot.starter.dsp.warmup;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.netflix.eureka.registry.PeerAwareInstanceRegistry;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A Eureka server and two instances of one app, all on loopback in this JVM.
 */
class CacheWarmUpTest {

    /**
     * Both instances get this token through local.cache.warmup.token, so the starting one can read
     * the running one's endpoint.
     */
    private static final String TOKEN = "peers-only";

    private static ConfigurableApplicationContext eureka;

    private static ConfigurableApplicationContext running;

    private static ConfigurableApplicationContext starting;

    /**
     * The caches are private fields with no accessor, one Guava Cache and one Caffeine AsyncCache,
     * both holding Optional values.
     */
    public static class UserCacheService {
        private final Cache<Long, Optional<String>> guavaCache = CacheBuilder.newBuilder().build();

        private final AsyncCache<Long, Optional<String>> caffeineCache = Caffeine.newBuilder().buildAsync();
    }

    @EnableAutoConfiguration
    static class App {
        /**
         * The bean name userCacheService becomes the first part of each served key.
         */
        @Bean
        UserCacheService userCacheService() {
            return new UserCacheService();
        }
    }

    /**
     * The warm-up configuration and endpoint are excluded so the registry server does not serve or
     * fetch caches itself.
     */
    @EnableAutoConfiguration(excludeName = {"cn.com.talrevex.spring.boot.starter.dsp.warmup.CacheConfig",
            "cn.com.talrevex.spring.boot.starter.dsp.warmup.CacheEndpoint"})
    @EnableEurekaServer
    static class EurekaServer {
    }

    @AfterAll
    static void stopAll() {
        // Closes in reverse start order and skips contexts that were never started, for when the
        // test fails midway.
        for (ConfigurableApplicationContext context : new ConfigurableApplicationContext[]{starting, running, eureka}) {
            if (context != null) {
                context.close();
            }
        }
    }

    @Test
    void startingInstanceTakesTheRunningPeersCaches() throws Exception {
        // Disabling the read-only response cache makes new registrations visible at once; a sync
        // wait of 0 and self-preservation off keep the server from holding back.
        eureka = new SpringApplicationBuilder(EurekaServer.class).run("--server.port=0", "--server.address=127.0.0.1",
                "--spring.application.name=eureka", "--eureka.client.register-with-eureka=false",
                "--eureka.client.fetch-registry=false", "--eureka.server.use-read-only-response-cache=false",
                "--eureka.server.wait-time-in-ms-when-sync-empty=0", "--eureka.server.enable-self-preservation=false");
        String eurekaUrl = "http://127.0.0.1:" + eureka.getEnvironment().getProperty("local.server.port") + "/eureka/";

        running = startApp(eurekaUrl, false);
        UserCacheService runningCaches = running.getBean(UserCacheService.class);
        runningCaches.guavaCache.put(1L, Optional.of("one"));
        // The async cache takes a future, so the value is wrapped in one that is already complete.
        runningCaches.caffeineCache.put(2L, CompletableFuture.completedFuture(Optional.of("two")));
        String endpoint = "http://127.0.0.1:" + running.getEnvironment().getProperty("local.server.port") + "/local/getCacheMap";
        // With no token or a wrong token the caller gets an empty answer, since sendHttp turns a
        // failed call into "".
        assertEquals("", HttpRequestUtils.sendHttp(endpoint, null, "test", null));
        assertEquals("", HttpRequestUtils.sendHttp(endpoint, null, "test", "other"));
        // JSON object keys are strings, so the Long keys come back as "1" and "2", and the
        // Optional values come back unwrapped.
        Map<?, ?> served = new ObjectMapper().readValue(HttpRequestUtils.sendHttp(endpoint, null, "test", TOKEN), Map.class);
        assertEquals(Collections.singletonMap("1", "one"), served.get("userCacheService-guavaCache"));
        assertEquals(Collections.singletonMap("2", "two"), served.get("userCacheService-caffeineCache"));

        PeerAwareInstanceRegistry registry = eureka.getBean(PeerAwareInstanceRegistry.class);
        // Polls up to 300 times, 100 ms apart, about 30 seconds, until Eureka lists the
        // application under its upper-cased name.
        for (int i = 0; i < 300 && registry.getApplication("WARMUP-TEST") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(registry.getApplication("WARMUP-TEST"));

        // The asserts run right after run returns, so the copy from the peer must finish during
        // startup.
        starting = startApp(eurekaUrl, true);
        UserCacheService warmed = starting.getBean(UserCacheService.class);
        assertEquals(Optional.of("one"), warmed.guavaCache.getIfPresent(1L));
        assertEquals(Optional.of("two"), warmed.caffeineCache.synchronous().getIfPresent(2L));
    }

    /**
     * Both instances share the application name warmup-test and the loopback host name, which is
     * how the starting one finds the running one in Eureka.
     */
    private static ConfigurableApplicationContext startApp(String eurekaUrl, boolean warmUp) {
        return new SpringApplicationBuilder(App.class).run("--server.port=0", "--server.address=127.0.0.1",
                "--spring.application.name=warmup-test", "--eureka.instance.hostname=127.0.0.1",
                "--eureka.client.service-url.defaultZone=" + eurekaUrl, "--local.cache.warmup.enable=" + warmUp, "--local.cache.warmup.token=" + TOKEN);
    }
}
