package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

import java.util.Random;

/**
 * 选择模型策略
 */
public abstract class ChooseTFModelStrategy {

    protected static Random random = new Random();

    /**
     * 策略抽象方法,每次实现这个方法决定是否返回新模型
     *
     * @param loadTime 模型加载时间
     * @return 是否返回新模型
     */
    public abstract boolean tryAcquire(Long loadTime);

    /**
     * 获取时间价值,即距加载时间经过的毫秒数除以900
     *
     * @param loadTime 加载时间
     * @return 时间价值
     */

    protected int getWeight(Long loadTime) {
        // Whole 900 ms steps since loading, e.g. 9000 ms gives 10; a null loadTime throws on
        // unboxing.
        return (int) ((System.currentTimeMillis() - loadTime) / 900);
    }

}
