package cn.com.talrevex.spring.boot.starter.dsp.rateLimiter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口方法限流: time 秒内最多调用 count 次
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RateLimit {

    /**
     * 限流key, 拼在 host-接口名-方法名 之后
     */
    String key() default "";

    /**
     * 时间窗口内允许的调用次数
     */
    int count();

    /**
     * 时间窗口, 单位秒
     */
    int time();
}
