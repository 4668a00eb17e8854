/*
 * States of a model slot with int codes, read through the Lombok getter: STOP 0, RUNNING 1.
 */
package cn.com.talrevex.spring.boot.starter.model.enums;

import lombok.Getter;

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

    @Getter
    private final int code;

    AlgoTFModelStatusEnum(int code) {
        this.code = code;
    }
}
