/*
 * Reads a per-service, per-path sampling size from the Spring Environment as an Integer; for
 * service sampler-test and path /quiet the key is sampler.log.sampler-test./quiet.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.converter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * 采样率取自配置(生产环境由 Apollo 注入): sampler.log.{serverName}.{method}, 没有配置时为 null
 */
public class ApolloPanGuConverter implements SamplerLogConverter {

    private static final String PREFIX = "sampler.log.";

    @Autowired
    private Environment environment;

    @Override
    public Integer getSampling(String serverName, String method) {
        return environment.getProperty(PREFIX + serverName + "." + method, Integer.class);
    }
}
