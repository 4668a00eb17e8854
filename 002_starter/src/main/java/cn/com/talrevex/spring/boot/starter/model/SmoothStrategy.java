/*
 * Grants a permit only if the shared two-per-second rate limiter has one free right now, ignoring
 * the weight, and prints a running count of grants.
 */
package cn.com.talrevex.spring.boot.starter.model;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 平滑突发限流
 */
public class SmoothStrategy extends Strategy {
    /**
     * Static, so every instance shares the same two permits per second.
     */
    private static final RateLimiter limiter = RateLimiter.create(2);
    /**
     * 计数器
     */
    public AtomicInteger atomicInteger = new AtomicInteger(0);

    @Override
    public boolean tryAcquire(Integer weight) {
        if (limiter.tryAcquire(0, TimeUnit.SECONDS)) {
            System.out.println("-----模型预热成功, " + atomicInteger.incrementAndGet());
            return true;
        } else {
            return false;
        }
    }
}
