/*
 * Runs the module in a real web server on a random port and sends the thread's sampling flag
 * through a Feign call back to that server. The endpoint echoes the "aaaaaa" request header.
 * Captured standard output is searched for the lines the server-side components print.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.web.servlet.ServletComponentScan;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Import;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A host with this module, its servlet components scanned and the twin InterceptorRegister imported:
 * its Feign client calls the host's own endpoint.
 */
@SpringBootTest(classes = HeaderPrintTest.Host.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.cloud.openfeign.lazy-attributes-resolution=true")
@ExtendWith(OutputCaptureExtension.class)
class HeaderPrintTest {

    /**
     * The lazy-resolution property above lets this url placeholder resolve once the random port is
     * known.
     */
    @FeignClient(name = "self", url = "http://127.0.0.1:${local.server.port}")
    interface SelfClient {
        @GetMapping("/header")
        String header();
    }

    @Autowired
    private SelfClient selfClient;

    @Test
    void feignSendsTheThreadsFlagAndBothServerSidesPrintIt(CapturedOutput output) {
        try {
            // Running true and then false checks that a false flag is still sent as a header.
            // Output accumulates over both rounds, but each round counts only lines equal to its
            // own value, so earlier lines do not interfere.
            for (boolean flag : new boolean[] {true, false}) {
                SamplingThreadLocal.set(flag);
                assertEquals(String.valueOf(flag), selfClient.header());
                // one line each from ServletFilter, TalrevexRpcContextFilter and InterceptorAdapter
                assertEquals(3, Arrays.stream(output.getOut().split("\\R")).filter(String.valueOf(flag)::equals).count());
            }
        } finally {
            // Otherwise the flag would stay on the test thread and reach later tests run on it.
            SamplingThreadLocal.getContext().remove();
        }
    }

    @EnableAutoConfiguration
    @EnableFeignClients(clients = SelfClient.class)
    @RestController
    @ServletComponentScan(basePackageClasses = ServletFilter.class)
    @Import(InterceptorRegister.class)
    static class Host {

        @GetMapping("/header")
        String header(@RequestHeader(value = "aaaaaa", required = false) String header) {
            // A missing header comes back as "null", which matches neither flag.
            return String.valueOf(header);
        }
    }
}
