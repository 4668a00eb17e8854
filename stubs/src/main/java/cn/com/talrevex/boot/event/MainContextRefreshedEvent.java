/*
 * Stand-in for the maker's boot framework event, which no registry serves: published once the main
 * application context has refreshed (see MainContextRefreshedEventPublisher).
 */
package cn.com.talrevex.boot.event;

import org.springframework.context.ApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;

public class MainContextRefreshedEvent extends ApplicationContextEvent {

    public MainContextRefreshedEvent(ApplicationContext source) {
        super(source);
    }
}
