package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@WebFilter(filterName = "Servlet3Filter", urlPatterns = "/*")
public class ServletFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Throws IllegalStateException if no request attributes are bound to the current thread,
        // and the cast below fails unless they are servlet-based.
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        HttpServletRequest httpServletRequest = ((ServletRequestAttributes)requestAttributes).getRequest();
        String header = httpServletRequest.getHeader("aaaaaa");
        // Prints null when the header is absent.
        System.out.println(header);
        chain.doFilter(request, response);
    }
}
