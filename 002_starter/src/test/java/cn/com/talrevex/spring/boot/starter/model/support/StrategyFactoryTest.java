/*
 * Checks that the per-key factory builds the strategy that the configured code names, and then
 * keeps that instance for its key.
 */
package cn.com.talrevex.spring.boot.starter.model.support;

import cn.com.talrevex.spring.boot.starter.model.config.TFModelConfiguration;
import cn.com.talrevex.spring.boot.starter.model.enums.ChooseTFModelStrategyEnum;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class StrategyFactoryTest {

    @AfterEach
    void restoreDefault() {
        // The code is a static field, so it is set back to the smooth strategy after each test.
        TFModelConfiguration.strategy = ChooseTFModelStrategyEnum.SMOOTH_STRATEGY.getStrategy();
    }

    @Test
    void eachCodeGivesItsStrategy() {
        Class<?>[] byEnum = {ChooseModelStrategyA.class, SmoothStrategy.class, WarmingUpStrategy.class,
                RandomStrategy.class, WeightRandomStrategy.class};
        ChooseTFModelStrategyEnum[] codes = ChooseTFModelStrategyEnum.values();
        for (int i = 0; i < codes.length; i++) {
            TFModelConfiguration.strategy = codes[i].getStrategy();
            // Each code gets a fresh key, because a key already cached would return its first
            // strategy whatever the code is now.
            assertEquals(byEnum[i], StrategyFactory.getStrategy("code-" + codes[i]).getClass());
        }
    }

    @Test
    void eachKeyKeepsItsOwnInstance() {
        ChooseTFModelStrategy first = StrategyFactory.getStrategy("ctr");
        // Changing the code after "ctr" is cached does not replace its strategy; only the new key
        // "cvr" is built under the random code.
        TFModelConfiguration.strategy = ChooseTFModelStrategyEnum.RANDOM_STRATEGY.getStrategy();
        assertSame(first, StrategyFactory.getStrategy("ctr"));
        ChooseTFModelStrategy other = StrategyFactory.getStrategy("cvr");
        assertNotSame(first, other);
        assertEquals(RandomStrategy.class, other.getClass());
    }
}
