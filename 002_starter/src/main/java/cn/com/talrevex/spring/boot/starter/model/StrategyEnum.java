/*
 * Numeric codes 1 to 3 that StrategyFactory uses as map keys; the description is stored but has no
 * getter.
 */
package cn.com.talrevex.spring.boot.starter.model;

public enum StrategyEnum {
    A(1, "aaa"),
    B(2, "bbbb"),
    C(3, "ccccc");


    private Integer strategy;
    private String description;

    public Integer getStrategy() {
        return strategy;
    }

    StrategyEnum(Integer strategy, String description) {
        this.strategy = strategy;
        this.description = description;
    }
}
