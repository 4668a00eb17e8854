/*
 * Checks that B is the strategy by default and that each enum constant's code yields its own
 * class.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

import cn.com.talrevex.spring.boot.starter.dsp.model.config.TFModelConfiguration;
import cn.com.talrevex.spring.boot.starter.dsp.model.enums.ChooseTFModelStrategyEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StrategyFactoryTest {

    @AfterEach
    void restoreDefault() {
        // TFModelConfiguration.strategy is static, so it goes back to B for later tests.
        TFModelConfiguration.strategy = ChooseTFModelStrategyEnum.B.getStrategy();
    }

    @Test
    void eachCodeGivesItsStrategyAndBIsTheDefault() {
        assertEquals(StrategyB.class, StrategyFactory.getStrategy().getClass());
        Class<?>[] byEnum = {StrategyA.class, StrategyB.class, StrategyC.class, SmoothStrategy.class,
                WarmingUpStrategy.class, RandomStrategy.class, WeightRandomStrategy.class};
        // byEnum must list the classes in the enum's declaration order, since values() is walked
        // by index.
        ChooseTFModelStrategyEnum[] codes = ChooseTFModelStrategyEnum.values();
        for (int i = 0; i < codes.length; i++) {
            TFModelConfiguration.strategy = codes[i].getStrategy();
            assertEquals(byEnum[i], StrategyFactory.getStrategy().getClass());
        }
    }
}
