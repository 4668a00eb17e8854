/*
 * Passes with a percent chance equal to the square root of the elapsed-time weight.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

public class StrategyA extends ChooseTFModelStrategy {
    @Override
    public boolean tryAcquire(Long time) {
        double chance = random.nextDouble() * 100;
        double threshold = Math.sqrt(getWeight(time));
        // Weight 100 (90 s elapsed) gives threshold 10, so about a 10% pass chance.
        return chance <= threshold;
    }
}
