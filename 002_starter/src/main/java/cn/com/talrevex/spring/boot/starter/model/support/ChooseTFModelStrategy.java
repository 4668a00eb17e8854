/*
 * Base class for the model admission strategies. Each subclass decides, per call, whether a model
 * with the given epoch-millisecond load time is taken.
 */
package cn.com.talrevex.spring.boot.starter.model.support;

import java.util.Random;

public abstract class ChooseTFModelStrategy {
    /**
     * Static, so all strategy instances share one generator.
     */
    protected static Random random = new Random();

    /**
     * 获取模型加载权重
     * @param loadTime 模型加载时间
     * @return 权重值
     */
    protected int getWeight(Long loadTime){
        // Counts 600 ms steps since load, so 60 s ago gives 100.
        return (int) ((System.currentTimeMillis() - loadTime) / 600);
    }

    public abstract boolean tryAcquire(Long loadTime);
}
