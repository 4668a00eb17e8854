/*
 * Passes with a percent chance equal to the cube root of the elapsed-time weight.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

/**
 * 算法 ： 开立方根
 */
public class StrategyB extends ChooseTFModelStrategy {

    @Override
    public boolean tryAcquire(Long time) {
        double chance = random.nextDouble() * 100;
        double threshold = Math.cbrt(getWeight(time));

        // Weight 1000 (900 s elapsed) gives threshold 10; weight 1,000,000 always passes.
        return chance <= threshold;
    }
}
