/*
 * Maps each StrategyEnum code to one strategy instance built in the static initializer, so callers
 * share those instances and their limiter state.
 */
package cn.com.talrevex.spring.boot.starter.model;

import java.util.HashMap;
import java.util.Map;

public class StrategyFactory {

    /**
     * Filled only during class initialization; getStrategy returns null for any code other than 1,
     * 2 or 3.
     */
    private static Map<Integer, Strategy> strategies = new HashMap<>();

    // 指数型
    private static Strategy exponentialStrategy = new StrategyA();
    static {
        // 指数型
        strategies.put(StrategyEnum.A.getStrategy(),  new StrategyA());
        // 平滑限流
        strategies.put(StrategyEnum.B.getStrategy(), new SmoothStrategy());
        // 预热限流
        strategies.put(StrategyEnum.C.getStrategy(), new WarmingUpStrategy());
    }

    public static Strategy getStrategy(Integer code) {
        return strategies.get(code);
    }
}
