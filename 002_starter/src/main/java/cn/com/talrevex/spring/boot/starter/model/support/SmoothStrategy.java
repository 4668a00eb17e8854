/*
 * Admits by rate instead of age, using a per-instance Guava limiter that grants about two permits
 * per second.
 */
package cn.com.talrevex.spring.boot.starter.model.support;

import com.google.common.util.concurrent.RateLimiter;

public class SmoothStrategy extends ChooseTFModelStrategy{

    private RateLimiter limiter = RateLimiter.create(2);

    /**
     * 稳定速率，匀速加载模型
     * @param loadTime 模型加载时间
     * @return 是否获取到许可
     */
    @Override
    public boolean tryAcquire(Long loadTime) {
        // Does not block: it returns false at once when no permit is free.
        return limiter.tryAcquire(1);
    }
}
