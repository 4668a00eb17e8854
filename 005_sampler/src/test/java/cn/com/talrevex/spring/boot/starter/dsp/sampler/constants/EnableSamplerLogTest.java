/*
 * Checks the sampler switched on through @EnableSamplerLog from the constants package. A sampling
 * size is looked up per application name and request path; a path setting of 1 samples one request
 * in one. That setting beats a default of 1000000000, under which /outer would almost never be
 * sampled. The handler for /outer reports the sampling flag, the sampling id, and the header that
 * its Feign call to /inner carried, so one request shows both the decision and how it is passed
 * on.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.constants;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLog;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * A host with the older @EnableSamplerLog: a path whose setting is 1 is sampled whatever the default.
 */
@SpringBootTest(classes = EnableSamplerLogTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.cloud.openfeign.lazy-attributes-resolution=true", "spring.application.name=sampler-v1",
                "sampler.log.defaultSize=1000000000", "sampler.log.sampler-v1./outer=1"})
class EnableSamplerLogTest {

    // Points at this host's own random port, resolved lazily once the server is up.
    @FeignClient(name = "inner", url = "http://127.0.0.1:${local.server.port}")
    interface InnerClient {
        @GetMapping("/inner")
        String inner();
    }

    @Autowired
    private TestRestTemplate rest;

    @Test
    void pathSetToOneIsSampledUnderANewIdCarriedOn() {
        // /outer resolves sampler.log.sampler-v1./outer = 1, so the request is sampled.
        String[] seen = rest.getForObject("/outer", String.class).split(",");
        assertEquals("true", seen[0]);
        // Compared with the string "null" because concatenation prints a missing id that way.
        assertNotEquals("null", seen[1]);
        // The id the handler saw equals the header that arrived at /inner, so the outgoing Feign
        // call carried it.
        assertEquals(seen[1], seen[2]);
    }

    @EnableAutoConfiguration
    @EnableSamplerLog
    @EnableFeignClients(clients = InnerClient.class)
    @RestController
    static class Host {

        /**
         * Injected as a lazy proxy, so the Feign client is resolved on first call and not while
         * Host is created.
         */
        @Lazy
        @Autowired
        private InnerClient innerClient;

        @GetMapping("/outer")
        String outer() {
            return SamplerLog.infoFlag() + "," + SamplerLog.getSamplerId() + "," + innerClient.inner();
        }

        @GetMapping("/inner")
        String inner(@RequestHeader(value = "rpcSamplingId", required = false) String samplingId) {
            return String.valueOf(samplingId);
        }
    }
}
