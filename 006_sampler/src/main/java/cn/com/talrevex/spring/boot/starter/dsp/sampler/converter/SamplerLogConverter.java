/*
 * Strategy that returns a sampling value for a server name and method.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.converter;

public interface SamplerLogConverter {

    Integer getSampling(String serverName, String method);

}
