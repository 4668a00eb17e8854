/*
 * Binds settings under the sampler.log prefix; @RefreshScope lets the bean be rebuilt with new
 * values when the Spring Cloud context refreshes.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.constants;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@RefreshScope
@ConfigurationProperties("sampler.log")
public class SamplerLogProperties {

    /**
     * Stays 500 when sampler.log.default-size is not configured.
     */
    private Integer defaultSize = 500;

    public Integer getDefaultSize() {
        return defaultSize;
    }

    public void setDefaultSize(Integer defaultSize) {
        this.defaultSize = defaultSize;
    }
}
