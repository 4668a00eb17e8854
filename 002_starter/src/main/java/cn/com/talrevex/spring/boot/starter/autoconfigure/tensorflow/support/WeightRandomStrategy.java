/*
 * Approval chance grows linearly with time since load: (weight+1) percent.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

/**
 * 线性变化 A/B 策略
 */
public class WeightRandomStrategy extends ChooseTFModelStrategy {

    @Override
    public boolean tryAcquire(Long loadTime) {
        // Draws 0 to 99, so it is certain from weight 99, about 89 s after load.
        return random.nextInt(100) <= getWeight(loadTime);
    }
}
