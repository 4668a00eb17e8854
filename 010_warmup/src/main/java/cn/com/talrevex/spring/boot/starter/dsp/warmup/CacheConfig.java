package cn.com.talrevex.spring.boot.starter.dsp.warmup;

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
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;

/**
 * Runs both steps once, during this bean's own initialization through afterPropertiesSet.
 */
@Configuration
public class CacheConfig implements InitializingBean {

    private static final Logger logger= LoggerFactory.getLogger(CacheConfig.class);


    // 当前spring容器
    @Autowired
    private ConfigurableApplicationContext applicationContext;
    // 服务发现
    @Resource(name = "eurekaClient")
    private EurekaClient eurekaClient;

    @Value("${spring.application.name}")
    private String appName;

    /**
     * Defaults to false, so registration and warm-up both return at once unless the property is
     * enabled.
     */
    @Value("${local.cache.warmup.enable:false}")
    private Boolean cacheEnable;

   // 获取项目内存本地缓存对象
    public void onMainContextRefreshed() {
        if(!cacheEnable){
            return;
        }
        String[] names = applicationContext.getBeanDefinitionNames();

        for (String beanName : names) {
            try {
                Object bean = applicationContext.getBean(beanName);
                Class<?> beanObjClass = bean.getClass();
                Package pkg = beanObjClass.getPackage();
                if (pkg == null)
                    continue;
                String packageName = pkg.getName();
                // Skips framework and library beans by package prefix, plus one bean by name.
                // Classes with no package are skipped above.
                if (packageName.startsWith("springfox.") || packageName.startsWith("org.")
                        || packageName.startsWith("io.") || packageName.startsWith("net.") || packageName.startsWith("cn.com.duibaboot")
                        || packageName.startsWith("com.netflix") ||  packageName.startsWith("cn.com.talrevex.tuia.pangea")
                        || beanName.equals("loadModelService"))
                    continue;
                // Fields live on the target class. If unwrapping fails, the proxy's own fields are
                // scanned instead.
                if (AopUtils.isAopProxy(bean)) {
                    try {
                        bean =  AopTargetUtils.getTarget(bean);
                    } catch (Exception e) {
                        logger.error("代理类获取原始类失败");
                    }

                }
                // Only fields declared on this class are checked, not inherited ones.
                Field[] fields = bean.getClass().getDeclaredFields();
                if (fields.length == 0)
                    continue;
                for (Field field : fields) {
                    // Matched by declared field type, so a cache held in a field typed Object is
                    // not found.
                    boolean isGuava = Cache.class.isAssignableFrom(field.getType());
                    boolean isCaffeine = AsyncCache.class.isAssignableFrom(field.getType());
                    if (!isCaffeine && !isGuava)
                        continue;
                    field.setAccessible(true);
                    // The key is beanName-fieldName, e.g. bean "userService" and field "cache"
                    // give "userService-cache". onServerCache splits the key on "-" to find the
                    // bean and field again, so it resolves only when neither part contains a
                    // hyphen.
                    String keyName=String.format("%s-%s",beanName,field.getName());
                    try {
                        Object cache = field.get(bean);
                        if (cache instanceof Cache) {
                            // Registers the cache's live map view, so later writes to the cache
                            // are visible through CacheManager.
                            ConcurrentMap<Object, Object> concurrentMap = ((Cache) cache).asMap();
                            CacheManager.saveCache(keyName, concurrentMap);
                            logger.info("beanName = {}, cache = {}, isGuava = {}, bean = {}", keyName, cache, isGuava, bean);
                        }
                        if (cache instanceof AsyncCache) {
                            ConcurrentMap<Object, Object> concurrentMap = ((AsyncCache) cache).synchronous().asMap();
                            CacheManager.saveCache(keyName, concurrentMap);
                            logger.info("beanName = {}, cache = {}, isCaffeine = {}, bean = {}", keyName, cache, isCaffeine, bean);
                        }
                    } catch (IllegalAccessException ignored) {
                    }finally {
                        field.setAccessible(false);
                    }
                }

            }catch (Exception e){
                logger.warn("cache实例获取异常",e);
            }
        }
    }

    public void onServerCache(){
        // 拿到集群所有的服务实例(包括自己)
        try {
            if(!cacheEnable){
                logger.warn("Cache preheating failed，because cacheEnable is false");
                return;
            }
            List<InstanceInfo> instances = eurekaClient.getApplication(appName).getInstances();
            if (CollectionUtils.isEmpty(instances)) {
                logger.warn("获取容器列表为空!");
                return ;
            }

            logger.info("container of all registered AppInfo size: {}", instances.size());
            // Sorted by service-up timestamp, newest first, so list.get(0) is the most recently
            // started registered instance of this application.
            List<InstanceInfo> list = instances.stream().sorted((o1, o2) -> Long.compare(o2.getLeaseInfo().getServiceUpTimestamp(), o1.getLeaseInfo().getServiceUpTimestamp())).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(list)){
                logger.warn("Cache preheating failed，because 服务启动获取【"+appName+"】列表信息为空");
                return;
            }
            logger.info("打印warmup获取备份数据实例信息：{}", JSONObject.toJSONString(list.get(0)));
            // 拉取远程实例的本地缓存(需要实现 "{url}/local/getCacheMap" 这个接口，比如该service有两个实例：A和B,现在在启动A，那么就去拉取B的本地内存中的缓存)
            String result = HttpRequestUtils.sendHttp(list.get(0).getHomePageUrl() + "/local/getCacheMap", null,appName);
            // A blank response ends warm-up and leaves the caches as they are.
            if (StringUtils.isBlank(result)) {
                logger.warn("Cache preheating failed，because request {} ,response {}", list.get(0).getHomePageUrl() + "/local/getCacheMap", result);
                return;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            TypeFactory typeFactory = objectMapper.getTypeFactory();
            // 将B的服务缓存反序列化成Map对象
            Map<String, Object> map = objectMapper.convertValue(JSONObject.parse(result), typeFactory.constructMapType(Map.class, String.class, Object.class));
            // 遍历B的map
            map.forEach((k, v) -> {
                // key:beanName-obj
                String[] split = k.split("-");
                // 拿到A对应的bean
                Object bean = applicationContext.getBean(split[0]);
                if (AopUtils.isAopProxy(bean)) {
                    try {
                        bean =  AopTargetUtils.getTarget(bean);
                    } catch (Exception e1) {
                        logger.error("代理类获取原始类失败");
                    }
                }
                // 拿到对应的字段，进行反序列化，建议使用枚举类型管理前缀
                Field[] fields = bean.getClass().getDeclaredFields();
                for (Field field : fields) {
                    if (!field.getName().equals(split[1]))
                        continue;
                    // Entries whose value serializes to an empty JSON object are skipped. A value
                    // that is not a JSON object fails the cast and is logged below.
                    if (((JSONObject) JSONObject.parse(JSON.toJSONString(v))).size() <= 0)
                        continue;
                    // 反序列化的类型需要正确，如果是null或是其他类型，集合为空，序列化失败
                    try {
                        field.setAccessible(true);
                        Object obj = field.get(bean);
                        // 只有本地缓存才有获取类型的需要
                        if (obj instanceof Cache || obj instanceof AsyncCache) {
                            // The field must be declared with type arguments, e.g. Cache<Long,
                            // Optional<Foo>>. Argument 0 must be a plain class and argument 1 must
                            // itself be parameterized. A raw declaration throws here and is logged
                            // below.
                            ParameterizedType genericType = (ParameterizedType) field.getGenericType();
                            Type[] actualTypeArguments = genericType.getActualTypeArguments();
                            MapType mapType = typeFactory.constructMapType(Map.class, (Class) actualTypeArguments[0], Object.class);
                            // 忽略未知属性错误
                            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            Map convertMap = objectMapper.convertValue(v, mapType);
                            if (obj instanceof Cache) {
                                Cache cache = (Cache) obj;
                                convertMap.forEach((k1, v1) -> {
                                    ParameterizedType genericType1 = (ParameterizedType) actualTypeArguments[1];
                                    Type[] actualTypeArguments11 = genericType1.getActualTypeArguments();
                                    JavaType javaType = typeFactory.constructType(actualTypeArguments11[0]);
                                    // Values go in wrapped in Optional to match the declared value
                                    // type. A value that converts to null is stored as
                                    // Optional.empty().
                                    cache.put(k1, Optional.ofNullable(objectMapper.convertValue(v1, javaType)));
                                });
                                logger.info("Guava Cache key = {} ; Guava Cache Size = {}", k, cache.asMap().size());
                            }
                            if (obj instanceof AsyncCache) {
                                AsyncCache asyncCache = (AsyncCache)obj;
                                convertMap.forEach((k1, v1) -> {
                                    ParameterizedType genericType1 = (ParameterizedType) actualTypeArguments[1];
                                    Type[] actualTypeArguments11 = genericType1.getActualTypeArguments();
                                    JavaType javaType = typeFactory.constructType(actualTypeArguments11[0]);
                                    // Conversion runs asynchronously on the common pool. The entry
                                    // is put at once as a future that may not be complete yet.
                                    CompletableFuture<Optional<Object>> completableFuture= CompletableFuture.supplyAsync(()->Optional.ofNullable(objectMapper.convertValue(v1, javaType)));
                                    asyncCache.put(k1,completableFuture);
                                });
                                logger.info("Caffeine Cache key = {} ; Caffeine Cache Size = {}", k, asyncCache.synchronous().asMap().size());
                            }
                        }
                    } catch (Exception e1) {
                        logger.warn("this bean : {} , no have method : {}, Lead to it cannot be deserialized , cause: {}", split[0], field.getName() +" Serialize", e1);
                    }
                }
            });
        } catch (Exception e) {
            // Any failure is logged and swallowed, so startup continues without warm-up.
            logger.warn("服务启动获取【"+appName+"】列表信息失败",e);
        }

    }


    /**
     * Local caches are registered before the remote pull, and the pull writes into the same cache
     * objects.
     */
    @Override
    public void afterPropertiesSet(){
        // 主干传递本地存储
        onMainContextRefreshed();
        // 业务数据拉取
        onServerCache();
    }
}
