/*
 * Adds the value of SamplerLog.getSamplerId() as the RPC_SAMPLING_ID header on each outgoing Feign
 * request, but only while SamplerLog.infoFlag() is true.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.feign;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLog;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.constants.SamplerLogConstant;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * feign client
 * 自定义拦截器
 */
public class CustomRequestInterceptor implements RequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CustomRequestInterceptor.class);

    @Override
    public void apply(RequestTemplate template) {

        // When the flag is false, the template is left untouched and no sampling header is sent.
        if (!SamplerLog.infoFlag()) {
            return;
        }
        template.header(SamplerLogConstant.RPC_SAMPLING_ID, SamplerLog.getSamplerId());
    }
}
