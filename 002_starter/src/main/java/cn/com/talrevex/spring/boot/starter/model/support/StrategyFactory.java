package cn.com.talrevex.spring.boot.starter.model.support;

import cn.com.talrevex.spring.boot.starter.model.config.TFModelConfiguration;
import cn.com.talrevex.spring.boot.starter.model.enums.ChooseTFModelStrategyEnum;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 分流策略工厂: 每个tfKey持有自己的策略实例
 */
public class StrategyFactory {

    /**
     * 策略编码 -> 策略的创建方法, 编码见 ChooseTFModelStrategyEnum
     */
    private static final Map<Integer, Supplier<ChooseTFModelStrategy>> STRATEGY_CREATORS = new HashMap<>();

    /**
     * tfKey -> 策略; Smooth and WarmingUp keep their limiter per key, so keys do not share permits.
     */
    private static final Map<String, ChooseTFModelStrategy> STRATEGIES = new ConcurrentHashMap<>();

    static {
        STRATEGY_CREATORS.put(ChooseTFModelStrategyEnum.A.getStrategy(), ChooseModelStrategyA::new);
        STRATEGY_CREATORS.put(ChooseTFModelStrategyEnum.SMOOTH_STRATEGY.getStrategy(), SmoothStrategy::new);
        STRATEGY_CREATORS.put(ChooseTFModelStrategyEnum.WARMING_UP_STRATEGY.getStrategy(), WarmingUpStrategy::new);
        STRATEGY_CREATORS.put(ChooseTFModelStrategyEnum.RANDOM_STRATEGY.getStrategy(), RandomStrategy::new);
        STRATEGY_CREATORS.put(ChooseTFModelStrategyEnum.WEIGHT_RANDOM_STRATEGY.getStrategy(), WeightRandomStrategy::new);
    }

    /**
     * The key's strategy, created on its first call as TFModelConfiguration.strategy names it.
     */
    public static ChooseTFModelStrategy getStrategy(String tfKey) {
        return STRATEGIES.computeIfAbsent(tfKey, key -> STRATEGY_CREATORS.get(TFModelConfiguration.strategy).get());
    }
}
