package cn.com.talrevex.spring.boot.starter.autoconfigure.trace;

/**
 * 链路传递使用的常量
 */
public class TraceConstant {

    /**
     * dubbo附件中传递流量标的key
     */
    public static final String DUBBO_TRACE_CONTEXT = "dubboTraceContext";
}
