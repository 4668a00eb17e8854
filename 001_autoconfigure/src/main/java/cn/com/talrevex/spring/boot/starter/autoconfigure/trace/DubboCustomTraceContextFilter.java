/*
 * Carries a boolean sampling flag across Dubbo calls. On the consumer side it copies the current
 * thread's flag into the call's attachment. On any other side it reads that attachment back into
 * SamplingThreadLocal. In both cases the invocation then continues down the chain unchanged.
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
 * dubbo 客户端的filter
 */
@Activate(group = {"consumer"}, order = -3000)
public class DubboCustomTraceContextFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(DubboCustomTraceContextFilter.class);

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        //约定返回的是consumer 和 provider
        URL url = invoker.getUrl();
        // Any side value other than consumer, including a missing one (null), sends the call into
        // the attachment-reading branch.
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
            // Only the exact string "true" sets the flag; a missing attachment or "TRUE" yields
            // false.
            SamplingThreadLocal.set(Objects.equals("true", traceContext));
        }
        try {
            return invoker.invoke(invocation);
        } catch (Exception e) {
            // Rethrowing e compiles because only RpcException or unchecked exceptions can reach
            // this catch.
            log.warn("DubboTraceContextFilter invoke warn");
            // the caller gets the failure itself, not a null Result
            throw e;
        }
    }

}
