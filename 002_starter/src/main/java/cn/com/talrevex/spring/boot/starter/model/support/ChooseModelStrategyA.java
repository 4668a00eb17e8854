/*
 * Admits a model with a chance that grows with the square root of its age-based weight, so older
 * load times pass more often.
 */
package cn.com.talrevex.spring.boot.starter.model.support;

/**
 * 平方根递增策略，随着时间增加，被选中的概率按权重的平方根增长
 */
public class ChooseModelStrategyA extends ChooseTFModelStrategy{
    /**
     * 越早出现的模型文件，被选中的可能性越大
     *
     * @param loadTime 模型加载时间
     */
    @Override
    public boolean tryAcquire(Long loadTime) {
        double nextDouble = random.nextDouble() * 100;
        double sqrt = Math.sqrt(getWeight(loadTime));
        // For example, a model loaded 6 s ago has weight 10 and a square root of about 3.16, so it
        // passes about 3% of calls. From weight 10000 on, it always passes.
        return nextDouble <= sqrt;
    }
}
