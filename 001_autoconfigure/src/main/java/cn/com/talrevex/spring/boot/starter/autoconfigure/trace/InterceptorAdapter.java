/*
 * Prints one fixed request header for every incoming request. It is a configuration bean that
 * loads only in servlet web applications with both the servlet and Feign client classes present.
 * It runs before each handled request, writes the header value to standard output, and always lets
 * processing continue.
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

@Configuration
@ConditionalOnClass({Servlet.class, FeignClient.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class InterceptorAdapter extends HandlerInterceptorAdapter
{
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,final Object handler) throws Exception
    {   String header = request.getHeader("aaaaaa");
        System.out.println(header);
        // Returning true keeps the handler chain going; returning false would end the request here
        // without reaching the controller.
        return true;
    }

}
