/*
 * Stand-in for the maker's boot framework listener, which no registry serves: registered by this
 * jar's spring.factories, it publishes MainContextRefreshedEvent when its own (main) context has
 * refreshed, and never for a child context (Feign's, for instance) whose events reach it too.
 */
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class MainContextRefreshedEventPublisher implements ApplicationListener<ContextRefreshedEvent>, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext() == applicationContext) {
            applicationContext.publishEvent(new MainContextRefreshedEvent(applicationContext));
        }
    }
}
