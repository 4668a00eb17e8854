/*
 * Carries a sampling flag across Dubbo calls: on the consumer side it sends the current thread's
 * flag as the "aaaa" attachment, and on the provider side it reads that attachment back into the
 * thread-local before the call runs.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.aaa;

import cn.com.talrevex.spring.boot.starter.autoconfigure.trace.SamplingThreadLocal;

import java.util.Objects;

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
 * dubbo拦截器
 */
@Activate(group = {"consumer", "provider"}, order = -9000)
public class DubboFilter implements Filter {
  private static final Logger log = LoggerFactory.getLogger(DubboFilter.class);

  @Override
  public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
    if (RpcContext.getContext().isConsumerSide()) {
      Boolean sampled = SamplingThreadLocal.getContext().get();
      // A thread with no flag sends the text "null", which the provider reads as false.
      RpcContext.getContext().setAttachment("aaaa", String.valueOf(sampled));
    } else {
      String flag = RpcContext.getContext().getAttachment("aaaa");
      // Only the exact text "true" gives true; a missing attachment or any other value gives
      // false.
      SamplingThreadLocal.set(Objects.equals("true", flag));
    }

    try {
      return invoker.invoke(invocation);
    } catch (Exception e) {
      log.warn("DubboFilter invoke warn");
      // the caller gets the failure itself, not a null Result
      throw e;
    }
  }
}
