/*
 * Approves the new model with a chance of sqrt(weight) percent, rising with time since load.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

/**
 * 概率随加载时间变化的A函数(平方根)
 */
public class StrategyA extends ChooseTFModelStrategy {


    @Override
    public boolean tryAcquire(Long loadTime) {

        double chance = random.nextDouble() * 100;

        double weight = getWeight(loadTime);

        // E.g. 90 s after load, weight 100, threshold 10, about a 10% chance.
        double threshold = Math.sqrt(weight);

        return chance <= threshold;
    }

}
