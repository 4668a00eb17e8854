package cn.com.talrevex.spring.boot.starter.dsp.sampler.constants;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLog;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLogAutoConfiguration;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.converter.ApolloPanGuConverter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启采样日志
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
// The converter is imported first, so the configuration's default converter sees it and steps aside.
@Import({ApolloPanGuConverter.class, SamplerLogAutoConfiguration.class, SamplerLogProperties.class, SamplerLog.class})
public @interface EnableSamplerLog {

}
