/*
 * Enumerates model selection strategies, each pairing an integer code with a description;
 * getStrategy exposes the code.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.enums;

public enum ChooseTFModelStrategyEnum {

    A(1, "AAA"),
    B(2, "BBB"),
    C(3, "CCC"),
    SMOOTH_STRATEGY(4, "固定速率策略"),
    WARMING_UP_STRATEGY(5, "预热策略"),
    RANDOM_STRATEGY(6, "随机策略"),
    WEIGHT_RANDOM_STRATEGY(7, "权重随机策略")
    ;

    /**
     * Codes run 1 to 7 in declaration order; the configuration stores this integer code, not the
     * ordinal.
     */
    private Integer strategy;

    private String description;

    public Integer getStrategy() {
        return strategy;
    }

    ChooseTFModelStrategyEnum(Integer strategy, String description) {
        this.strategy = strategy;
        this.description = description;
    }
}
