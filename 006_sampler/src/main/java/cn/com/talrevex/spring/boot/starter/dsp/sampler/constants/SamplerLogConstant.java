/*
 * Key names used to carry a sampling id across remote calls.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler.constants;

public class SamplerLogConstant {

    /**
     * Used as the Feign header name.
     */
    public static String RPC_SAMPLING_ID   = "rpcSamplingId";
    public static String DUBBO_SAMPLING_ID = "dubboSamplingId";

}
