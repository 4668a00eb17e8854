/*
 * Builds one strategy instance per code in the static block. On each call it returns the instance
 * that TFModelConfiguration.strategy names, so changing that static field switches the strategy
 * for every caller at once.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

import cn.com.talrevex.spring.boot.starter.dsp.model.config.TFModelConfiguration;
import cn.com.talrevex.spring.boot.starter.dsp.model.enums.ChooseTFModelStrategyEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * 分流策略工厂
 */
public class StrategyFactory {

    /**
     * Each code maps to one shared instance, so the limiters are shared by all callers.
     */
    private static final Map<Integer, ChooseTFModelStrategy> STRATEGIES = new HashMap<>();

    static {
        // Keys come from ChooseTFModelStrategyEnum, so its codes must stay distinct or a later put
        // replaces an earlier entry.
        STRATEGIES.put(ChooseTFModelStrategyEnum.A.getStrategy(), new StrategyA());
        STRATEGIES.put(ChooseTFModelStrategyEnum.B.getStrategy(), new StrategyB());
        STRATEGIES.put(ChooseTFModelStrategyEnum.C.getStrategy(), new StrategyC());
        STRATEGIES.put(ChooseTFModelStrategyEnum.SMOOTH_STRATEGY.getStrategy(), new SmoothStrategy());
        STRATEGIES.put(ChooseTFModelStrategyEnum.WARMING_UP_STRATEGY.getStrategy(), new WarmingUpStrategy());
        STRATEGIES.put(ChooseTFModelStrategyEnum.RANDOM_STRATEGY.getStrategy(), new RandomStrategy());
        STRATEGIES.put(ChooseTFModelStrategyEnum.WEIGHT_RANDOM_STRATEGY.getStrategy(), new WeightRandomStrategy());
    }

    /**
     * The strategy that TFModelConfiguration.strategy names.
     */
    public static ChooseTFModelStrategy getStrategy() {
        // A code with no entry gives null; the map is written only during class initialization and
        // is only read afterwards.
        return STRATEGIES.get(TFModelConfiguration.strategy);
    }
}
