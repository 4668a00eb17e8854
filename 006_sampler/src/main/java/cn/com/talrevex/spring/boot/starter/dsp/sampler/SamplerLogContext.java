/*
 * Carries a log-printing flag and a sampling id, with accessors generated by Lombok.
 */
package cn.com.talrevex.spring.boot.starter.dsp.sampler;

import lombok.Data;

@Data
public class SamplerLogContext {

    /**
     * This is a boxed Boolean, so it stays null until it is set.
     */
    private Boolean printLogFlag;

    private String samplingId;

}
