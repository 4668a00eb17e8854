/*
 * Grants with probability sqrt(weight)/100, for example 4% at weight 16, and always from weight
 * 10000.
 */
package cn.com.talrevex.spring.boot.starter.model;

/**
 * 指数型
 */
public class StrategyA extends  Strategy {

    @Override
    public boolean tryAcquire(Integer weight) {
        double chance = random.nextDouble() * 100;
        double sqrt = Math.sqrt(weight);
        return chance <= sqrt;
    }
}
