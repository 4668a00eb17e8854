package cn.com.talrevex.spring.boot.starter.dsp.sampler;

/**
 * 采样日志: 持有当前请求的采样上下文, 业务在 infoFlag() 为 true 时打印明细日志
 */
public class SamplerLog {

    private static final ThreadLocal<SamplerLogContext> CONTEXT = new ThreadLocal<>();

    /**
     * True only while a sampled request runs on this thread.
     */
    public static boolean infoFlag() {
        SamplerLogContext context = CONTEXT.get();
        return context != null && Boolean.TRUE.equals(context.getPrintLogFlag());
    }

    /**
     * The current request's sampling id, null outside a sampled request.
     */
    public static String getSamplerId() {
        SamplerLogContext context = CONTEXT.get();
        return context == null ? null : context.getSamplingId();
    }

    public static void setContext(SamplerLogContext context) {
        CONTEXT.set(context);
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
