/*
 * Serves /index by reading the aaaaaa header through Spring's thread-bound request context in both
 * GET and POST, discarding the value, and then handing off to HttpServlet's default handling.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@WebServlet(name = "IndexServlet", urlPatterns = "/index")
public class WebServlets extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Looks up the request from the thread rather than using req, and throws
        // IllegalStateException when no attributes are bound.
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        HttpServletRequest httpServletRequest = ((ServletRequestAttributes)requestAttributes).getRequest();
        httpServletRequest.getHeader("aaaaaa");
        // HttpServlet's default doGet sends an error response saying GET is not supported, so this
        // method returns no page content.
        super.doGet(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        HttpServletRequest httpServletRequest = ((ServletRequestAttributes)requestAttributes).getRequest();
        httpServletRequest.getHeader("aaaaaa");
        // POST ends in the same default error response as GET.
        super.doPost(req, resp);
    }
}
