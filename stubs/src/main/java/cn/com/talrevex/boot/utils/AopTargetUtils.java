/*
 * Stand-in for the maker's boot framework utility, which no registry serves: the object behind a
 * Spring AOP proxy, through Spring's own AOP API.
 */
package cn.com.talrevex.boot.utils;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

public class AopTargetUtils {

    /**
     * The target behind the proxy (unwrapping nested proxies), or the object itself when it is none.
     */
    public static Object getTarget(Object proxy) throws Exception {
        if (!AopUtils.isAopProxy(proxy) || !(proxy instanceof Advised)) {
            return proxy;
        }
        return getTarget(((Advised) proxy).getTargetSource().getTarget());
    }
}
