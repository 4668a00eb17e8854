package cn.com.talrevex.spring.boot.starter.autoconfigure.aaa;

import cn.com.talrevex.spring.boot.starter.autoconfigure.trace.SamplingThreadLocal;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.stereotype.Component;

/**
 * feign请求拦截器，用于传递流量标
 */
@Component
public class CustomRequestInterceptor implements RequestInterceptor {

  /**
   * Feign calls this on each request template it builds, adding the header "aaaaaa" with the
   * current thread's flag ("null" when no flag is set).
   */
  @Override
  public void apply(RequestTemplate requestTemplate) {

    Boolean sampled = SamplingThreadLocal.getContext().get();

    requestTemplate.header("aaaaaa",String.valueOf(sampled));
  }
}
