package cn.com.talrevex.spring.boot.starter.dsp.model.support;

/**
 * 算法 ： MES_C = 开平方根
 */
public class StrategyC extends ChooseTFModelStrategy {
    @Override
    public boolean tryAcquire(Long time) { //time是加载时间
        long now = System.currentTimeMillis();
        long elapsed = now - time; // 当前时间 和 加载时间 有多久
        double chance = random.nextDouble() * 100; // 产生 0-100 的双浮点数
        // Integer division before widening, so threshold rises in 10 s steps; 1000 s gives
        // sqrt(100)=10%.
        double threshold = elapsed / 10000;
        threshold = Math.sqrt(threshold);
        return chance <= threshold;
    }
}
