package cn.com.talrevex.spring.boot.starter.dsp.model.support;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;

public class WarmingUpStrategy extends ChooseTFModelStrategy {

    private RateLimiter limiter;


    /**
     * Ten permits per second after a two-second warm-up; tryAcquire never waits, so calls beyond
     * the rate get false.
     */
    public WarmingUpStrategy() {
        this.limiter = RateLimiter.create(10, 2, TimeUnit.SECONDS);//begin with 1/3 throughput and gradually increase to use the full throughput
    }

    @Override
    public boolean tryAcquire(Long time) {
        return limiter.tryAcquire();
    }
}
