/*
 * Base for strategies that decide, per call, whether to pass, given a load timestamp; subclasses
 * share one static Random.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

import java.util.Random;

public abstract class ChooseTFModelStrategy {

    protected static Random random = new Random();

    public abstract boolean tryAcquire(Long time);


    protected int getWeight(Long time) {
        long elapsed = System.currentTimeMillis() - time;
        // Elapsed milliseconds divided by 900, truncated: 1800 ms gives weight 2.
        return (int) (elapsed / (1000 - 100));
    }
}
