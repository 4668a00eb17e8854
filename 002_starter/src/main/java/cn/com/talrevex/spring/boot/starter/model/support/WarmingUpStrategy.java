/*
 * Admits through a Guava limiter with a 10-second warm-up, so the permit rate ramps toward 5 per
 * second. The load time is ignored.
 */
package cn.com.talrevex.spring.boot.starter.model.support;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.TimeUnit;

public class WarmingUpStrategy extends ChooseTFModelStrategy{

    private RateLimiter limiter = RateLimiter.create(5.0, 10, TimeUnit.SECONDS);

    /**
     * 根据冷启动时间，加载模型
     * @param loadTime 模型加载时间
     * @return 是否获取到许可
     */
    @Override
    public boolean tryAcquire(Long loadTime) {
        // Does not block: it returns false when no permit is ready.
        return limiter.tryAcquire();
    }
}
