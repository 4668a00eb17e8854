/*
 * Holds the key names for sampling ids; the Feign interceptor sends RPC_SAMPLING_ID as its header
 * name.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler;

public class SamplerLogConstant {

    /** 跨服务抽样id**/
    public static String RPC_SAMPLING_ID = "rpcSamplingId";

    /** dubbo调用抽样id **/
    public static String DUBBO_SAMPLING_ID = "dubboSamplingId";

}
