/*
 * Process-wide static registry: saveCache puts a map under a name, replacing any earlier entry
 * with that name, and getCacheMap returns the live registry itself.
 */
package cn.com.talrevex.spring.boot.starter.dsp.warmup;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 本地cache登记表: beanName-fieldName -> cache的实时map视图
 */
public class CacheManager {

    private static final ConcurrentMap<String, Object> CACHE_MAP = new ConcurrentHashMap<>();

    public static void saveCache(String name, ConcurrentMap<Object, Object> cache) {
        CACHE_MAP.put(name, cache);
    }

    public static ConcurrentMap<String, Object> getCacheMap() {
        return CACHE_MAP;
    }
}
