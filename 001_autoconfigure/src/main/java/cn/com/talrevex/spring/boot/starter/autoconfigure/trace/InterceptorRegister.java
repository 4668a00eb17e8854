/*
 * Registers the header-printing interceptor with Spring MVC under the same servlet and Feign
 * conditions. It imports the interceptor as a bean and exposes a WebMvcConfigurer bean that
 * receives it through field injection and adds it for all paths.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

import javax.annotation.Resource;
import javax.servlet.Servlet;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ConditionalOnClass({ Servlet.class, FeignClient.class})
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@Import({InterceptorAdapter.class})
@EnableAutoConfiguration
public class InterceptorRegister {

    // its own bean name: HandlerInterceptorConfig's bean is named interceptorRegister
    @Bean("interceptorAdapterRegister")
    public InterceptorRegisterConfig interceptorRegister(){
        return  new InterceptorRegisterConfig();
    }

    // Must be created as a Spring bean so @Resource fills interceptorAdapter before
    // addInterceptors runs.
    static class InterceptorRegisterConfig implements WebMvcConfigurer, Ordered{
        @Resource
        private InterceptorAdapter interceptorAdapter;
        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(interceptorAdapter).addPathPatterns("/**");
        }

        @Override
        public int getOrder() {
            // Lower values sort first, so -300 puts this interceptor ahead of those from
            // configurers with higher order values.
            return -300;
        }
    }
}
