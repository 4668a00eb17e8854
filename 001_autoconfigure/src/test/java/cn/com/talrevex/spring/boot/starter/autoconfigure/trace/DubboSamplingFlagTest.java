/*
 * Checks that the consumer thread's sampling flag crosses a dubbo call and is set again on the
 * provider's thread. Three services share one port and differ only by group and filter set.
 * Consumers connect straight to that port without a registry. The provider echoes "aaaa
 * attachment,trace attachment,flag", so each assertion reads the whole path from one string.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import java.net.ServerSocket;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A consumer and a provider in one JVM over the dubbo protocol: the filters come from the SPI file.
 */
class DubboSamplingFlagTest {

    public interface FlagService {
        /**
         * The provider's "aaaa" attachment, trace attachment and sampling flag.
         */
        String seen();
    }

    static class FlagServiceImpl implements FlagService {
        @Override
        public String seen() {
            return RpcContext.getContext().getAttachment("aaaa") + ","
                    + RpcContext.getContext().getAttachment(TraceConstant.DUBBO_TRACE_CONTEXT) + ","
                    + SamplingThreadLocal.getContext().get();
        }
    }

    /** Provider flag set by the trace filter alone. */
    private static FlagService traceOnly;

    /** Provider flag set by the aaa filter alone. */
    private static FlagService aaaOnly;

    /** Provider with every filter, asking a token that a consumer given its URL alone does not send. */
    private static FlagService tokenRefused;

    @BeforeAll
    static void exportAndRefer() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the block,
        // so dubbo can bind the same port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ProtocolConfig protocol = new ProtocolConfig("dubbo", port);
        protocol.setHost("127.0.0.1");
        // In dubbo's filter list a leading "-" removes that filter. This provider keeps the trace
        // filter but drops the aaa one, and the next line does the reverse; null keeps the default
        // set.
        export("traceOnly", "-aaaDubboFilter", null, protocol);
        export("aaaOnly", "-providerTraceContextFilter", null, protocol);
        export("tokenRefused", null, "secret", protocol);
        traceOnly = refer("traceOnly", port);
        aaaOnly = refer("aaaOnly", port);
        tokenRefused = refer("tokenRefused", port);
    }

    private static void export(String group, String filter, String token, ProtocolConfig protocol) {
        ServiceConfig<FlagService> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("sampling-flag-test"));
        // NO_AVAILABLE exports without a registry; references reach the services through the
        // direct URL and the group.
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocol(protocol);
        service.setInterface(FlagService.class);
        service.setGroup(group);
        service.setFilter(filter);
        service.setToken(token);
        service.setRef(new FlagServiceImpl());
        service.export();
    }

    private static FlagService refer(String group, int port) {
        ReferenceConfig<FlagService> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("sampling-flag-test"));
        reference.setInterface(FlagService.class);
        // The group picks which of the three exports on the shared port answers this reference.
        reference.setGroup(group);
        reference.setUrl("dubbo://127.0.0.1:" + port);
        return reference.get();
    }

    @Test
    void setFlagReachesTheProviderUnderBothKeys() {
        SamplingThreadLocal.set(true);
        // Both attachment keys are expected to arrive whichever provider filter is switched off,
        // and either filter alone is expected to set the flag.
        assertEquals("true,true,true", traceOnly.seen());
        assertEquals("true,true,true", aaaOnly.seen());
    }

    @Test
    void unsetFlagReachesTheProviderFalse() {
        // remove() leaves the consumer thread with no flag at all, not false. No attachment is
        // then sent, which shows as "null", while the provider still sees false.
        SamplingThreadLocal.getContext().remove();
        assertEquals("null,null,false", traceOnly.seen());
        assertEquals("null,null,false", aaaOnly.seen());
    }

    @Test
    void failedCallReachesTheConsumerAsItsRpcException() {
        // The token refusal must reach the caller as an RpcException with its message intact.
        RpcException e = assertThrows(RpcException.class, tokenRefused::seen);
        assertTrue(e.getMessage().contains("Invalid token"), e.getMessage());
    }
}
