package cn.com.talrevex.spring.boot.starter.dsp.sampler;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Passes the current sampling id on to downstream Feign calls as a request header.
 */
@Component
public class CustomRequestInterceptor implements RequestInterceptor {

    private static final Logger log = LoggerFactory.getLogger(CustomRequestInterceptor.class);

    @Override
    public void apply(RequestTemplate template) {
        // Only sampled requests pass the id on; unsampled calls go out without this header.
        if(!SamplerLog.infoFlag()){
            return;
        }
        // The header name must match the one the receiving service reads.
        template.header(SamplerLogConstant.RPC_SAMPLING_ID, SamplerLog.getSamplerId());
    }
}
