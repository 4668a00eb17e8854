/*
 * Exercises the sampler end to end over HTTP with a default size of 1, which samples every
 * request, and a size of 1000000000 for /quiet, which makes sampling there practically never
 * happen. Each request enters through TestRestTemplate. The filter decides and stores the context,
 * and the handler reads it back through SamplerLog. The handler then calls /inner on the same
 * server through Feign, and /inner echoes the sampling-id header it received. The three
 * comma-separated fields therefore show the flag, the id in the handler, and the id passed
 * downstream.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * A host with @EnableSamplerLog whose endpoint calls the host itself through Feign.
 */
@SpringBootTest(classes = SamplerLogTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.cloud.openfeign.lazy-attributes-resolution=true", "spring.application.name=sampler-test",
                "sampler.log.defaultSize=1", "sampler.log.sampler-test./quiet=1000000000"})
class SamplerLogTest {

    // Points at this server's own random port, resolved lazily after startup.
    @FeignClient(name = "inner", url = "http://127.0.0.1:${local.server.port}")
    interface InnerClient {
        @GetMapping("/inner")
        String inner();
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void incomingSamplingIdIsSampledAndCarriedOn() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("rpcSamplingId", "abc");
        // The incoming id abc is adopted as sampled, seen by the handler and forwarded to /inner
        // unchanged.
        assertEquals("true,abc,abc", rest.exchange("/outer", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
    }

    @Test
    void withoutPathSettingTheDefaultSizeSamplesUnderANewId() {
        // /outer has no path setting, so the default size 1 applies and the request is always
        // sampled under a fresh id.
        String[] seen = rest.getForObject("/outer", String.class).split(",");
        assertEquals("true", seen[0]);
        assertNotEquals("null", seen[1]);
        assertEquals(seen[1], seen[2]);
    }

    @Test
    void pathSettingOverridesTheDefaultSize() {
        // /quiet uses its path setting 1000000000: flag false and id null, so no header reaches
        // /inner, which echoes "null".
        assertEquals("false,null,null", rest.getForObject("/quiet", String.class));
    }

    @EnableAutoConfiguration
    @EnableSamplerLog
    @EnableFeignClients(clients = InnerClient.class)
    @RestController
    static class Host {

        /**
         * A lazy proxy, so the Feign client is resolved on first use rather than while Host is
         * being created.
         */
        @Lazy
        @Autowired
        private InnerClient innerClient;

        /**
         * What the handler sees, then the sampling id that the Feign call carried on.
         */
        @GetMapping({"/outer", "/quiet"})
        String outer() {
            // The order is fixed: flag, then id, then the inner echo; the tests split on commas by
            // position.
            return SamplerLog.infoFlag() + "," + SamplerLog.getSamplerId() + "," + innerClient.inner();
        }

        @GetMapping("/inner")
        String inner(@RequestHeader(value = "rpcSamplingId", required = false) String samplingId) {
            // String.valueOf renders a missing header as "null", which the assertions compare
            // against.
            return String.valueOf(samplingId);
        }
    }
}
