/*
 * Copies in-memory Guava and Caffeine cache contents between instances of the same service at
 * startup. On the main-context refresh event, onMainContextRefreshed scans application beans for
 * fields declared as a Guava Cache or a Caffeine AsyncCache. It hands each cache's map view to
 * CacheManager under the key "beanName-fieldName", and CacheEndpoint serves what CacheManager
 * holds. onServerCache, when enabled, picks the most recently started Eureka instance of this
 * application and fetches its /local/getCacheMap JSON. It then writes each entry back into the
 * matching local cache field, typing keys and values from that field's generic parameters.
 */
package cn.com.talrevex.spring.boot.starter.dsp.warmup;

import cn.com.talrevex.boot.event.MainContextRefreshedEvent;
import cn.com.talrevex.boot.utils.AopTargetUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.github.benmanes.caffeine.cache.AsyncCache;
import com.google.common.cache.Cache;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.discovery.EurekaClient;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * <p>
 * 本地cache http提供实时查询 {@link CacheEndpoint}
 * </p>
 */
@Configuration
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
public class CacheConfig {

    private static final Logger logger = LoggerFactory.getLogger(CacheConfig.class);

    @Autowired
    private ConfigurableApplicationContext applicationContext;
    @Resource(name = "eurekaClient")
    private EurekaClient eurekaClient;
    @Value("${spring.application.name}")
    private String appName;
    /**
     * Defaults to false when the property is absent, in which case onServerCache logs and returns
     * without contacting any peer.
     */
    @Value("${local.cache.warmup.enable:false}")
    private Boolean cacheEnable;
    /**
     * Defaults to an empty string and is passed with the warmup request; the peer's CacheEndpoint
     * answers only when its own non-empty token equals the one it receives.
     */
    @Value("${local.cache.warmup.token:}")
    private String cacheToken;

    @EventListener(MainContextRefreshedEvent.class)
    public void onMainContextRefreshed() {
        // This covers every bean definition, so getBean may create lazily initialised beans here;
        // a bean that cannot be obtained throws, and the catch at the loop end logs it and moves
        // on to the next name.
        String[] names = this.applicationContext.getBeanDefinitionNames();
        // 拿到所有的实例化名字
        for (String beanName : names) {
            try {
                Object bean = this.applicationContext.getBean(beanName);
                Class<?> beanObjClass = bean.getClass();
                Package pkg = beanObjClass.getPackage();
                if (pkg == null) {
                    continue;
                }
                // 屏蔽部分包名
                String packageName = pkg.getName();
                // A bean whose class lives under these package prefixes, or the one named bean, is
                // never registered, even if it holds a cache.
                if (packageName.startsWith("springfox.") ||
                        packageName.startsWith("org.") ||
                        packageName.startsWith("io.") ||
                        packageName.startsWith("net.") ||
                        packageName.startsWith("cn.com.duibaboot") ||
                        packageName.startsWith("com.netflix") ||
                        packageName.startsWith("cn.com.talrevex.tuia.pangea") ||
                        beanName.equals("loadModelService")) {
                    continue;
                }
                // 操作AOP的biz对象
                if (AopUtils.isAopProxy(bean)) {
                    try {
                        bean = AopTargetUtils.getTarget(bean);
                    } catch (Exception e) {
                        logger.error("代理类获取原始类失败");
                    }
                }
                // 拿到所有的实例化名字的cache@field
                Field[] fields = bean.getClass().getDeclaredFields();
                if (fields.length == 0) {
                    continue;
                }
                for (Field field : fields) {
                    // Matching is on the declared field type: a field declared as Cache,
                    // LoadingCache or another subtype matches, while one declared as Object or Map
                    // is skipped even if it holds a cache.
                    boolean isGuava = Cache.class.isAssignableFrom(field.getType());
                    boolean isCaffeine = AsyncCache.class.isAssignableFrom(field.getType());
                    if (isCaffeine || isGuava) {
                        field.setAccessible(true);
                        // Example: field localCache in bean userService gives
                        // "userService-localCache"; onServerCache splits received keys at the last
                        // dash to recover both parts.
                        String keyName = String.format("%s-%s", beanName, field.getName());
                        try {
                            Object cache = field.get(bean);
                            if (cache instanceof Cache) {
                                // asMap is a view of the cache itself rather than a copy of its
                                // current entries.
                                ConcurrentMap<Object, Object> concurrentMap = ((Cache<Object, Object>) cache).asMap();
                                CacheManager.saveCache(keyName, concurrentMap);
                                logger.info("beanName = {}, cache = {}, isGuava = {}, bean = {}", keyName, cache, isGuava, bean);
                            }
                            if (cache instanceof AsyncCache) {
                                // The async cache is read through its synchronous view, so the map
                                // holds values rather than futures.
                                ConcurrentMap<Object, Object> concurrentMap = ((AsyncCache<Object, Object>) cache).synchronous().asMap();
                                CacheManager.saveCache(keyName, concurrentMap);
                                logger.info("beanName = {}, cache = {}, isCaffeine = {}, bean = {}", keyName, cache, isCaffeine, bean);
                            }
                        } catch (IllegalAccessException e) {
                            // ignore
                        } finally {
                            field.setAccessible(false);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("cache实例获取异常", e);
            }
        }
    }

    @EventListener(MainContextRefreshedEvent.class)
    @Order(Ordered.LOWEST_PRECEDENCE - 1)
    public void onServerCache() {
        try {
            if (!cacheEnable) {
                logger.warn("Cache preheating failed，because cacheEnable is false");
                return;
            }
            // Only instances registered under this service's own spring.application.name are
            // considered.
            List<InstanceInfo> instances = eurekaClient.getApplication(appName).getInstances();
            if (CollectionUtils.isEmpty(instances)) {
                logger.warn("获取容器列表为空!");
                return;
            }
            logger.info("container of all registered AppInfo size: {}", instances.size());
            // Sorts by lease service-up timestamp, newest first: instances up at 1000 and 2000
            // order as 2000, 1000, so list.get(0) is the latest one started.
            List<InstanceInfo> list = instances.stream().sorted((o1, o2) -> Long.compare(o2.getLeaseInfo().getServiceUpTimestamp(), o1.getLeaseInfo().getServiceUpTimestamp())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(list)) {
                logger.warn("Cache preheating failed，because 服务启动获取【" + appName + "】列表信息为空");
                return;
            }
            //按启动时间倒序，取第一台机器
            logger.info("打印warmup获取备份数据实例信息：{}", JSONObject.toJSONString(list.get(0)));
            String result = HttpRequestUtils.sendHttp(list.get(0).getHomePageUrl() + "/local/getCacheMap", null, appName, cacheToken);
            // A blank response, including an empty body, ends the warmup without changing any
            // cache.
            if (StringUtils.isBlank(result)) {
                logger.warn("Cache preheating failed，because request {} ,response {}", list.get(0).getHomePageUrl() + "/local/getCacheMap", result);
                return;
            }
            // One mapper serves the whole warmup, and the FAIL_ON_UNKNOWN_PROPERTIES setting
            // applied below stays in effect for all later conversions.
            ObjectMapper objectMapper = new ObjectMapper();
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            /**
             * 第一次转化 Map<String, Object> 此方式是已Object接收所有值；
             */
            Map<String, Object> map = objectMapper.convertValue(
                    JSONObject.parse(result), typeFactory.constructMapType(Map.class, String.class, Object.class));
            //forEach参数也是个Lambda表达式 ，是Consumer接口的实现方法的返回都为void。
            map.forEach((k, v) -> {
                // beanName里可能有"-"，字段名里不会有: 按最后一个"-"分开
                int lastDash = k.lastIndexOf('-');
                // Example: "user-service-localCache" splits into bean "user-service" and field
                // "localCache".
                String[] split = {k.substring(0, lastDash), k.substring(lastDash + 1)};
                // Entries for beans that do not exist locally are ignored.
                if (!this.applicationContext.containsBean(split[0])) {
                    return;
                }
                Object bean = this.applicationContext.getBean(split[0]);
                if (AopUtils.isAopProxy(bean)) {
                    try {
                        bean = AopTargetUtils.getTarget(bean);
                    } catch (Exception e1) {
                        logger.error("代理类获取原始类失败");
                    }
                }
                // 按字段名找到对应的cache字段并回填数据
                Field[] fields = bean.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if (field.getName().equals(split[1])) {
                        // v is round-tripped through fastjson to test whether the peer's cache map
                        // has entries; an empty map skips the field.
                        if (((JSONObject) JSONObject.parse(JSON.toJSONString(v))).size() <= 0) {
                            continue;
                        }
                        try {
                            field.setAccessible(true);
                            Object obj = field.get(bean);
                            // Only a field whose current value is a Guava or Caffeine cache is
                            // filled; a null field is skipped.
                            if (!(obj instanceof Cache) && !(obj instanceof AsyncCache)) {
                                continue;
                            }
                            // The declared type must carry type arguments, for example Cache<Long,
                            // Optional<Foo>>; a raw declaration throws ClassCastException here and
                            // lands in the catch below.
                            ParameterizedType genericType = (ParameterizedType) field.getGenericType();
                            // The key argument must be a plain class, because JSON object keys
                            // arrive as strings and are converted to it, for example "42" to Long
                            // 42.
                            Type[] actualTypeArguments = genericType.getActualTypeArguments();
                            /**
                             * MapType的key类型取cache的第一个泛型参数
                             */
                            MapType mapType = typeFactory.constructMapType(Map.class, (Class<?>) actualTypeArguments[0], Object.class);
                            //json反序列化时，忽略没有映射的属性
                            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            /**
                             * 获取Map<K,Object>, K为cache的key类型
                             */
                            Map<Object, Object> convertMap = objectMapper.convertValue(v, mapType);
                            //guava cache
                            if (obj instanceof Cache) {
                                //cache的值类型为Optional<X>，取X做反序列化
                                Cache<Object, Object> cache = (Cache<Object, Object>) obj;
                                // Each value is converted to the type inside the cache's value
                                // type and wrapped with Optional.ofNullable; with Cache<Long,
                                // Optional<Foo>> every entry becomes an Optional<Foo>, and a JSON
                                // null becomes Optional.empty().
                                convertMap.forEach((k1, v1) -> {
                                    // The value type argument must itself be parameterized, such
                                    // as Optional<Foo>; a plain value type throws
                                    // ClassCastException, stopping this field after entries
                                    // already put.
                                    ParameterizedType valueType = (ParameterizedType) actualTypeArguments[1];
                                    Type[] valueTypeArguments = valueType.getActualTypeArguments();
                                    JavaType javaType = typeFactory.constructType(valueTypeArguments[0]);
                                    cache.put(k1, Optional.ofNullable(objectMapper.convertValue(v1, javaType)));
                                });
                                logger.info("Guava Cache key = {} ; Guava Cache Size = {}", k, cache.asMap().size());
                            }
                            //caffeine  cache
                            if (obj instanceof AsyncCache) {
                                AsyncCache<Object, Object> cache = (AsyncCache<Object, Object>) obj;
                                // Each value is stored as a CompletableFuture whose conversion
                                // runs on the common fork-join pool, so a conversion failure is
                                // not caught by the catch below.
                                convertMap.forEach((k1, v1) -> {
                                    ParameterizedType valueType = (ParameterizedType) actualTypeArguments[1];
                                    Type[] valueTypeArguments = valueType.getActualTypeArguments();
                                    JavaType javaType = typeFactory.constructType(valueTypeArguments[0]);
                                    //caffeine put(K key, CompletableFuture<V> valueFuture)
                                    //异步获取
                                    cache.put(k1, CompletableFuture.supplyAsync(() -> Optional.ofNullable(objectMapper.convertValue(v1, javaType))));
                                });
                                logger.info("Caffeine Cache key = {} ; Caffeine Cache Size = {}", k, cache.synchronous().asMap().size());
                            }
                            field.setAccessible(false);
                        } catch (Exception e1) {
                            // The loop moves on to the next field, and later entries of the
                            // received map are still processed.
                            logger.warn("this bean : {} , no have method : {}, Lead to it cannot be deserialized , cause: {}", split[0], field.getName() + " Serialize", e1);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Failures outside the per-field try, such as in the instance lookup, the HTTP call,
            // parsing the response or splitting a key, end the whole warmup here.
            logger.warn("服务启动获取【" + appName + "】列表信息失败", e);
        }
    }
}
