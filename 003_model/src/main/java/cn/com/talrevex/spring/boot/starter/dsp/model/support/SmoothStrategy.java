/*
 * Passes about one call per second through a Guava RateLimiter, ignoring the timestamp.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.support;

import com.google.common.util.concurrent.RateLimiter;

public class SmoothStrategy extends ChooseTFModelStrategy {

    private RateLimiter limiter;


    public SmoothStrategy() {
        this.limiter = RateLimiter.create(1);
    }

    @Override
    public boolean tryAcquire(Long time) {
        // Never waits: returns false at once when no permit is ready.
        return limiter.tryAcquire();
    }
}
