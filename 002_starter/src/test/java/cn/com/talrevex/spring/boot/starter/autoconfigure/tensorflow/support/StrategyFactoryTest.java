/*
 * Checks the static code-to-strategy table and how two strategies answer for a model's load time.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StrategyFactoryTest {

    @AfterEach
    void restoreDefault() {
        // strategy is a static field shared across tests in the JVM, so it goes back to the
        // default 2 after each test.
        StrategyFactory.strategy = 2;
    }

    @Test
    void eachCodeGivesItsStrategyAndBIsTheDefault() {
        assertEquals(StrategyB.class, StrategyFactory.getStrategy().getClass());
        Class<?>[] byCode = {StrategyA.class, StrategyB.class, StrategyC.class, SmoothStrategy.class,
                WarmingUpStrategy.class, RandomStrategy.class, WeightRandomStrategy.class};
        for (int code = 1; code <= byCode.length; code++) {
            StrategyFactory.strategy = code;
            assertEquals(byCode[code - 1], StrategyFactory.getStrategy().getClass());
        }
    }

    @Test
    void newModelShareGrowsWithTimeSinceLoad() {
        long now = System.currentTimeMillis();
        WeightRandomStrategy weightRandom = new WeightRandomStrategy();
        // A model loaded 90 s ago is admitted on all 1000 tries; one loaded just now is admitted
        // on fewer than 50, under 5%.
        assertTrue(IntStream.range(0, 1000).allMatch(i -> weightRandom.tryAcquire(now - 90_000)));
        assertTrue(IntStream.range(0, 1000).filter(i -> weightRandom.tryAcquire(now)).count() < 50);
        SmoothStrategy smooth = new SmoothStrategy();
        // A fresh SmoothStrategy grants the first permit at once and refuses a second asked for at
        // the same moment.
        assertTrue(smooth.tryAcquire(now));
        assertFalse(smooth.tryAcquire(now));
    }
}
