/*
 * Grants a permit only if this instance's warming-up rate limiter has one free now, never waiting;
 * the weight is ignored, and each grant prints a running count.
 */
package cn.com.talrevex.spring.boot.starter.model;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 平滑预热
 */
public class WarmingUpStrategy extends  Strategy{
    /**
     * 1秒放入5个令牌，预热10秒
     */
    private RateLimiter limiter = RateLimiter.create(5, 10, TimeUnit.SECONDS);
    /**
     * 计数器
     */
    public AtomicInteger atomicInteger = new AtomicInteger(0);

    @Override
    public boolean tryAcquire(Integer weight) {
        if (limiter.tryAcquire()) {
            System.out.println("-----模型预热成功, " + atomicInteger.incrementAndGet());
            return true;
        } else {
            return false;
        }
    }
}
