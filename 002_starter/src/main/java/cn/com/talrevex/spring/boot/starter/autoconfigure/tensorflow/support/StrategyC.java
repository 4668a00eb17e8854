package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

/**
 * 概率从接近0开始,随时间增长越来越趋于1
 */
public class StrategyC extends ChooseTFModelStrategy {


    @Override
    public boolean tryAcquire(Long loadTime) {
        long elapsed = System.currentTimeMillis() - loadTime;

        // Long division, so weight rises only every 10 s.
        double weight = elapsed / 10000;

        return random.nextDouble() * 100 <= Math.sqrt(weight);
    }

}
