/*
 * Marker annotation that switches on sampler logging: placing it on a configuration type imports
 * SamplerLogAutoConfiguration and registers SamplerLogProperties as a bound
 * configuration-properties bean.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.constants.SamplerLogProperties;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Import(SamplerLogAutoConfiguration.class)
@EnableConfigurationProperties({SamplerLogProperties.class})
public @interface EnableSamplerLog {

}
