/*
 * Caches one proxy per tfKey and returns the model that proxy chooses. A cache miss builds the
 * proxy synchronously while holding a single flag, and other misses get null instead of waiting.
 * The scheduled task first closes idle slots and drops proxies with both slots stopped. Then,
 * unless some proxy still runs two models, it asks proxies, oldest update first, to load a newer
 * version, stopping at the first that succeeds.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.service.impl;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModelV2;
import cn.com.talrevex.spring.boot.starter.dsp.model.service.AlgoTFModelFactory;
import cn.com.talrevex.spring.boot.starter.dsp.model.service.AlgoTFModelProxy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.MapUtils;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@EnableScheduling
public class AlgoTFModelFactoryImpl implements AlgoTFModelFactory {

    /**
     * One flag for all keys: while any thread builds a proxy, misses for every key return null.
     */
    private final AtomicInteger loadingFlag = new AtomicInteger(0);

    private final Map<String, AlgoTFModelProxy> proxyMap = new ConcurrentHashMap<>();

    @Override
    public LocalTFModelV2 getTFModel(String tfKey) {
        // One get, so a proxy that the scheduled task removes meanwhile is not read as null.
        AlgoTFModelProxy algoTFModelProxy = proxyMap.get(tfKey);
        if (algoTFModelProxy != null) {
            return algoTFModelProxy.chooseTFModel();
        }
        // 同一时间只允许一个线程初始化代理, 其余请求直接返回 null
        if (loadingFlag.compareAndSet(0, 1)) {
            AlgoTFModelProxy proxy;
            try {
                // The constructor loads the model synchronously. If it throws, nothing is cached
                // and the flag is reset, so a later call can try again.
                // a caller that missed the cache while another built this key's proxy uses that one
                AlgoTFModelProxy stored = proxyMap.get(tfKey);
                proxy = stored != null ? stored : new AlgoTFModelProxyImpl(tfKey);
                proxyMap.putIfAbsent(tfKey, proxy);
            } catch (Exception e) {
                log.warn("AlgoTFModelProxy init error", e);
                loadingFlag.set(0);
                return null;
            }
            // Reset before routing so misses for other keys can build their own proxies.
            loadingFlag.set(0);
            return proxy.chooseTFModel();
        }
        return null;
    }

    /**
     * 模型变化获取和更新任务
     */
    @Scheduled(fixedDelay = 2 * 60 * 1000L)
    void updateTFModelTask() {
        if (MapUtils.isEmpty(proxyMap)) {
            return;
        }
        // 关闭模型逻辑
        closeTFModels();
        // 判断是否已经存在加载中的模型实例, 存在就不更新
        if (isExistLoadingTFModels()) {
            return;
        }
        // 更新模型逻辑
        updateTFModels();
    }

    /**
     * 关闭模型数据
     */
    private void closeTFModels() {
        for (Map.Entry<String, AlgoTFModelProxy> entry : proxyMap.entrySet()) {
            AlgoTFModelProxy algoTFModelProxy = entry.getValue();
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            algoTFModelProxy.closeTFModel();
            if (algoTFModelProxy.needFlush()) {
                // ConcurrentHashMap allows removal during this iteration; the next getTFModel for
                // that key builds a fresh proxy.
                proxyMap.remove(entry.getKey());
            }
        }
    }

    /**
     * 是否存在同时运行两个模型的代理
     * @return true 存在
     */
    private boolean isExistLoadingTFModels() {
        for (AlgoTFModelProxy algoTFModelProxy : proxyMap.values()) {
            // Any proxy still serving two versions blocks all updates this round, so only one key
            // is switching at a time.
            if (Objects.isNull(algoTFModelProxy) || !algoTFModelProxy.hasTwoRunningModel()) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * 更新模型数据, 按更新时间从早到晚, 每次最多更新一个
     */
    private void updateTFModels() {
        List<AlgoTFModelProxy> algoTFModelProxies = new ArrayList<>(proxyMap.values());
        // The cast holds because only AlgoTFModelProxyImpl instances are put in the map; a
        // never-updated proxy has time 0 and sorts first.
        algoTFModelProxies.sort(Comparator.comparingLong(x -> ((AlgoTFModelProxyImpl)x).getTfModelUpdateTime()));
        for (AlgoTFModelProxy algoTFModelProxy : algoTFModelProxies) {
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            // Proxies with no new version or a failed load return false, so the loop moves on to
            // the next one.
            if (algoTFModelProxy.updateTFModel()) {
                return;
            }
        }
    }
}
