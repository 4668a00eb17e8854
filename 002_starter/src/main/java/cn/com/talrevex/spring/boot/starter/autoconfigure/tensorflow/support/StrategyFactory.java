package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

import java.util.HashMap;
import java.util.Map;

/**
 * 分流策略工厂
 */
public class StrategyFactory {

    /**
     * 分流策略编码: 1 A, 2 B, 3 C, 4 固定速率, 5 预热, 6 随机, 7 权重随机; 默认 B
     */
    public static Integer strategy = 2;

    /**
     * Each code maps to one shared instance, so the limiters are shared by all callers.
     */
    private static final Map<Integer, ChooseTFModelStrategy> STRATEGIES = new HashMap<>();

    static {
        STRATEGIES.put(1, new StrategyA());
        STRATEGIES.put(2, new StrategyB());
        STRATEGIES.put(3, new StrategyC());
        STRATEGIES.put(4, new SmoothStrategy());
        STRATEGIES.put(5, new WarmingUpStrategy());
        STRATEGIES.put(6, new RandomStrategy());
        STRATEGIES.put(7, new WeightRandomStrategy());
    }

    /**
     * The strategy that the code in strategy names.
     */
    public static ChooseTFModelStrategy getStrategy() {
        return STRATEGIES.get(strategy);
    }
}
