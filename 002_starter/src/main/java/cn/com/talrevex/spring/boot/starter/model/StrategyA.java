package cn.com.talrevex.spring.boot.starter.model;

/**
 * 指数型
 */
public class StrategyA extends  Strategy {

    @Override
    public boolean tryAcquire(Integer weight) {
        double v = random.nextDouble() * 100;
        double sqrt = Math.sqrt(weight);
        return v <= sqrt;
    }
}
