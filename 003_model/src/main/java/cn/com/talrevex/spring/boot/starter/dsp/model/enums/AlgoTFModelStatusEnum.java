/*
 * States of a model slot, each with an int code from getCode(): STOP is 0, RUNNING is 1.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.enums;

/**
 * 模型槽位状态
 */
public enum AlgoTFModelStatusEnum {

    /**
     * 停止: 槽位中没有可用的模型
     */
    STOP(0),

    /**
     * 运行中: 槽位中的模型可以提供服务
     */
    RUNNING(1);

    private final int code;

    public int getCode() {
        return code;
    }

    AlgoTFModelStatusEnum(int code) {
        this.code = code;
    }
}
