/*
 * Approves the new model through a warming-up rate limiter whose rate starts low and climbs to ten
 * permits per second over two seconds, ignoring load time.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;

/**
 * 预热策略,起始权重为最低,2秒后达到顶峰
 */
public class WarmingUpStrategy extends ChooseTFModelStrategy {

    private RateLimiter limiter = RateLimiter.create(10, 2, TimeUnit.SECONDS);

    @Override
    public boolean tryAcquire(Long loadTime) {

        // Non-blocking; calls beyond the current rate get false.
        return limiter.tryAcquire();
    }
}
