package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

/**
 * 当前线程的流量标(采样标记)
 */
public class SamplingThreadLocal {

    private static final ThreadLocal<Boolean> CONTEXT = new ThreadLocal<>();

    /**
     * get() gives the current thread's flag, null when it has not been set.
     */
    public static ThreadLocal<Boolean> getContext() {
        return CONTEXT;
    }

    public static void set(boolean sampled) {
        CONTEXT.set(sampled);
    }
}
