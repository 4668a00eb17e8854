/*
 * Prints one fixed request header's value to standard output before each handled request, then
 * lets the request continue. The class is both a conditional configuration bean and the
 * interceptor that the registering configuration injects.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * rpc上下文拦截器，读取请求头并输出
 */
@Configuration
@ConditionalOnClass(value = {Servlet.class, FeignClient.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class TalrevexRpcContextFilter extends HandlerInterceptorAdapter {

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		String header = request.getHeader("aaaaaa");
		// A missing header gives null, which println prints as "null".
		System.out.println(header);
		// Returning true lets the request proceed whatever the header holds.
		return true;
	}
}
