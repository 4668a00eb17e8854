/*
 * Registered for the provider group, restores the sampling flag a consumer sent in the call
 * attachment into SamplingThreadLocal before passing the invocation to the next invoker. If the
 * URL instead says consumer, it writes the local flag out as that attachment.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import java.util.Objects;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.common.extension.Activate;
import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.RpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * dubbo 提供者的filter
 *
 */
@Activate(group = {"provider"}, order = -20000)
public class DubboProviderTraceContextFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(DubboProviderTraceContextFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        //约定返回的是consumer 和 provider
        URL url = invoker.getUrl();
        // A null or provider side value means this filter reads the attachment rather than writing
        // it.
        String sideKey = url.getParameter("side");
        //当前是否为consumer调用
        boolean isConsumerSide = Objects.equals(sideKey, "consumer");
        if (isConsumerSide) {
            //给附件set值
            RpcContext.getContext()
                    .setAttachment(TraceConstant.DUBBO_TRACE_CONTEXT,String.valueOf(SamplingThreadLocal.getContext().get()));
        } else {
            //取消费者传来的状态值
            String traceContext = RpcContext.getContext().getAttachment(TraceConstant.DUBBO_TRACE_CONTEXT);
            // The match is case-sensitive: "true" gives true, while null, "false" or "True" all
            // give false, so sampling stays off unless the consumer sent exactly "true".
            SamplingThreadLocal.set(Objects.equals("true", traceContext));
        }
        try {
            return invoker.invoke(invocation);
        } catch (Exception e) {
            // After this warning the exception propagates unchanged; precise rethrow lets e leave
            // as RpcException or an unchecked type.
            log.warn("DubboTraceContextFilter invoke warn");
            // the caller gets the failure itself, not a null Result
            throw e;
        }
    }

}
