/*
 * Registers a request-header interceptor for every path in servlet web applications that also have
 * Feign on the classpath. It imports the interceptor class as a bean, injects it into a
 * WebMvcConfigurer bean, and that configurer adds it to Spring MVC's registry.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import javax.annotation.Resource;
import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册rpc上下文拦截器的配置
 */
@Configuration
@ConditionalOnClass(value = {Servlet.class, FeignClient.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import({TalrevexRpcContextFilter.class})
public class HandlerInterceptorConfig {

	@Bean
	public InterceptorRegisterConfig interceptorRegister() {
		return new InterceptorRegisterConfig();
	}

	static class InterceptorRegisterConfig implements WebMvcConfigurer, Ordered {

		@Resource
		private TalrevexRpcContextFilter rpcContextFilter;

		@Override
		public void addInterceptors(InterceptorRegistry registry) {
			registry.addInterceptor(rpcContextFilter).addPathPatterns("/**");
		}

		@Override
		public int getOrder() {
			// The negative value sorts this configurer ahead of higher-ordered configurers, so its
			// interceptor is registered earlier.
			return -300;
		}
	}
}
