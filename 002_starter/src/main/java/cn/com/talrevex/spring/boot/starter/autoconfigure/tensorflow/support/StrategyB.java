/*
 * Approves the new model with a chance of cbrt(weight) percent, rising slowly with time since
 * load.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

/**
 * 概率随加载时间变化的B函数(立方根)
 */
public class StrategyB extends ChooseTFModelStrategy {


    @Override
    public boolean tryAcquire(Long loadTime) {

        double chance = random.nextDouble() * 100;

        double weight = getWeight(loadTime);

        // E.g. 900 s after load, weight 1000, threshold 10, about a 10% chance.
        double threshold = Math.cbrt(weight);

        return chance <= threshold;
    }

}
