/*
 * Decides once per HTTP request whether detail logs should be printed. It stores that flag and a
 * sampling id in SamplerLog's thread-local for the handler and for any outgoing calls made on the
 * same thread. It removes the context when the chain returns or throws. An incoming sampling-id
 * header always means sampled. Otherwise the converter's per-path size, or the default, sets the
 * odds.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.filter;

import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLog;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.SamplerLogContext;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.constants.SamplerLogConstant;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.constants.SamplerLogProperties;
import cn.com.talrevex.spring.boot.starter.dsp.sampler.converter.SamplerLogConverter;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 为每个请求设置采样上下文, 请求结束后清除
 */
public class RpcLogSamplerContextFilter extends OncePerRequestFilter {

    /**
     * Empty when spring.application.name is unset; the looked-up key then has nothing between the
     * dots.
     */
    @Value("${spring.application.name:}")
    private String serverName;

    @Autowired
    private SamplerLogConverter samplerLogConverter;

    @Autowired
    private SamplerLogProperties samplerLogProperties;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        SamplerLogContext context = new SamplerLogContext();
        String samplingId = request.getHeader(SamplerLogConstant.RPC_SAMPLING_ID);
        // hasText treats a blank header as absent, so that request falls back to random sampling.
        if (StringUtils.hasText(samplingId)) {
            // 上游已采样, 沿用上游的采样id
            context.setPrintLogFlag(true);
            context.setSamplingId(samplingId);
        } else {
            // 每 N 个请求采样一个, N 取服务+路径的配置, 没有配置时取默认值; N <= 0 不采样
            Integer sampling = samplerLogConverter.getSampling(serverName, request.getRequestURI());
            // A path setting wins even when it is 0 or negative, which switches sampling off for
            // that path whatever the default.
            int size = sampling != null ? sampling : samplerLogProperties.getDefaultSize();
            // Size 1 gives nextInt(1), always 0, so every request is sampled; size 1000000000
            // samples about one in a billion. The size > 0 check runs first, because nextInt
            // rejects a bound that is not positive.
            boolean sampled = size > 0 && ThreadLocalRandom.current().nextInt(size) == 0;
            context.setPrintLogFlag(sampled);
            // The UUID without its dashes is 32 hex characters.
            context.setSamplingId(sampled ? UUID.randomUUID().toString().replace("-", "") : null);
        }
        // Set before the chain so the handler and its outbound calls on this thread see it.
        SamplerLog.setContext(context);
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Cleared in finally so a pooled server thread does not carry this request's context
            // into the next one.
            SamplerLog.clear();
        }
    }
}
