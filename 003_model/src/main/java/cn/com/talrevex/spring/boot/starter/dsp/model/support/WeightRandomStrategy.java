/*
 * Passes when a random integer from 0 to 99 is at most the elapsed-time weight.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

public class WeightRandomStrategy extends ChooseTFModelStrategy {
    @Override
    public boolean tryAcquire(Long time) {
        int weight = getWeight(time);
        int next = random.nextInt(100);
        // Weight 0 still passes 1 in 100; weight 99 or more always passes.
        return next <= weight;
    }
}
