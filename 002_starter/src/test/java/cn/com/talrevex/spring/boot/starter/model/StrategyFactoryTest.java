/*
 * Checks that codes A, B and C map to StrategyA, SmoothStrategy and WarmingUpStrategy, and that
 * code 4 maps to nothing.
 */
package cn.com.talrevex.spring.boot.starter.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class StrategyFactoryTest {

    @Test
    void eachCodeGivesItsStrategyAndOthersNone() {
        assertEquals(StrategyA.class, StrategyFactory.getStrategy(StrategyEnum.A.getStrategy()).getClass());
        assertEquals(SmoothStrategy.class, StrategyFactory.getStrategy(StrategyEnum.B.getStrategy()).getClass());
        assertEquals(WarmingUpStrategy.class, StrategyFactory.getStrategy(StrategyEnum.C.getStrategy()).getClass());
        // An unregistered code yields null rather than a fallback strategy.
        assertNull(StrategyFactory.getStrategy(4));
    }
}
