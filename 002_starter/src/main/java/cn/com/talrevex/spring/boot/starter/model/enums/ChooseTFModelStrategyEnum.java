/*
 * Lists the traffic-splitting strategies, each pairing an integer code with a description; only
 * the code has a getter, so the description cannot be read outside the enum.
 */
package cn.com.talrevex.spring.boot.starter.model.enums;

import lombok.Getter;

public enum ChooseTFModelStrategyEnum {

    A(1,"aaa"),


    /**
     * 分流策略：固定速率
     */
    SMOOTH_STRATEGY(2,"固定速率策略"),

    /**
     * 分流策略：根据load时间做预热
     */
    WARMING_UP_STRATEGY(3,"预热策略"),

    /**
     * 分流策略：随机
     */
    RANDOM_STRATEGY(4,"随机策略"),

    /**
     * 分流策略：根据load时间做权重分流
     */
    WEIGHT_RANDOM_STRATEGY(5,"权重随机策略");

    /**
     * Codes run from 1 to 5 in declaration order; TFModelConfiguration defaults to code 2.
     */
    @Getter
    private Integer strategy;

    private String description;

    ChooseTFModelStrategyEnum(Integer strategy,String description){
        this.strategy=strategy;
        this.description=description;
    }
}
