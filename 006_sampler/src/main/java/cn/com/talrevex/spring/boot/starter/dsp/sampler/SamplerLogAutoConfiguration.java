/*
 * Declares the beans the sampler feature needs: a SamplerLogConverter, a Feign request
 * interceptor, an RPC context filter and a SamplerLog instance. It is meant to be brought in
 * through the @Import on EnableSamplerLog.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.converter.ApolloPanGuConverter;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.converter.SamplerLogConverter;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.feign.SamplerLogRequestInterceptor;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.filter.RpcLogSamplerContextFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

public class  SamplerLogAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean(SamplerLogConverter.class)
    public ApolloPanGuConverter apolloPanGuConverter(){
        return new ApolloPanGuConverter();
    }

    /**
     * Registered unconditionally; the bean name comes from the method name,
     * customRequestInterceptor.
     */
    @Bean
    public SamplerLogRequestInterceptor customRequestInterceptor() {
        return new SamplerLogRequestInterceptor();
    }

    @Bean
    public RpcLogSamplerContextFilter rpcLogSamplerContextFilter() {
        return new RpcLogSamplerContextFilter();
    }

    @Bean
    public SamplerLog samplerLog() {
        return new SamplerLog();
    }
}
