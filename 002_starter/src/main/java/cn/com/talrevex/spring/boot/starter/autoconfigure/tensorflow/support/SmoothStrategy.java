/*
 * Approves the new model through a one-permit-per-second rate limiter shared by all callers of
 * this instance, ignoring load time.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support;

import com.google.common.util.concurrent.RateLimiter;

/**
 * 平滑策略,每秒最多放行一次新模型
 */
public class SmoothStrategy extends ChooseTFModelStrategy {

    private RateLimiter limiter = RateLimiter.create(1);

    @Override
    public boolean tryAcquire(Long loadTime) {

        // Non-blocking: returns false at once when no permit is free.
        return limiter.tryAcquire();
    }
}
