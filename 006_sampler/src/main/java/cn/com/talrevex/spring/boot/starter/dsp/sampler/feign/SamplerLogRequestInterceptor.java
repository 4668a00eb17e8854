/*
 * Feign interceptor that copies the current sampler id into an rpcSamplingId header on each
 * outgoing request.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.feign;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLog;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.constants.SamplerLogConstant;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class SamplerLogRequestInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate requestTemplate) {
        // When SamplerLog.infoFlag() is false, the request is sent without the header.
        if (!SamplerLog.infoFlag()){
            return;
        }
        requestTemplate.header(SamplerLogConstant.RPC_SAMPLING_ID, SamplerLog.getSamplerId());
    }

}
