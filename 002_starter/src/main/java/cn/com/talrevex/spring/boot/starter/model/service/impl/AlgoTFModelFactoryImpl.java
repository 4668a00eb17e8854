/*
 * Caches one two-slot proxy per model key and serves models from it, creating the proxy on the
 * first request. A single global flag guards creation, so only one key can load at a time.
 * Concurrent callers for a key that is not yet cached get null instead of waiting. A Spring
 * scheduled task runs two minutes after each previous run ends. It first asks every proxy to close
 * idle slots. It skips updating while any proxy has both slots running; otherwise it loads a new
 * version for at most one proxy, trying the least recently updated first.
 */
package cn.com.talrevex.spring.boot.starter.model.service.impl;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.model.service.AlgoTFModelFactory;
import cn.com.talrevex.spring.boot.starter.model.service.AlgoTFModelProxy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 实现模型工厂类，提供获取模型对象，定期关闭不使用的模型，更新模型
 */
@Component
@EnableScheduling
public class AlgoTFModelFactoryImpl implements AlgoTFModelFactory {

    private static final Logger log= LoggerFactory.getLogger(AlgoTFModelFactoryImpl.class);

    /**
     * 0 means no proxy is being built and 1 means one is; the flag is shared by all keys.
     */
    private final AtomicInteger loadingFlag = new AtomicInteger(0);

    private final Map<String, AlgoTFModelProxy> proxyMap = new ConcurrentHashMap<>();

    @Override
    public LocalTFModel getTFModel(String tfKey) {
        // Fast path: an existing proxy serves the request, and it may still return null if neither
        // of its slots runs.
        if (proxyMap.containsKey(tfKey)) {
            AlgoTFModelProxy algoTFModelProxy = proxyMap.get(tfKey);
            return algoTFModelProxy.chooseTFModel();
        }
        // Only the caller that flips the flag from 0 to 1 builds a proxy; every other caller falls
        // through to return null.
        if (loadingFlag.compareAndSet(0, 1)) {
            AlgoTFModelProxy proxy;
            try {
                // a caller that missed the cache while another built this key's proxy uses that one
                AlgoTFModelProxy stored = proxyMap.get(tfKey);
                proxy = stored != null ? stored : new AlgoTFModelProxyImpl(tfKey);
                proxyMap.putIfAbsent(tfKey, proxy);
            } catch (Exception e) {
                log.warn("AlgoTFModelProxy init error", e);
                // The flag must be reset on failure; otherwise no key could ever be loaded
                // afterwards.
                loadingFlag.set(0);
                return null;
            }
            loadingFlag.set(0);
            return proxy.chooseTFModel();
        }
        // Null here means another key is loading, so callers must handle a missing model.
        return null;
    }

    /**
     * 加载模型定时任务
     * 1、关闭不用的模型
     * 2、更新模型
     */
    @Scheduled(fixedDelay = 1000 * 60 * 2)
    void updateTFModelTask() {
        log.info("定时任务开启");
        // Until some key has been requested there is nothing to close or update.
        if (MapUtils.isEmpty(proxyMap)) {
            return;
        }
        // 0、关闭长时间未访问的模型
        closeTFModels();
        // A proxy with both slots running is still shifting traffic to its new model, so all
        // updates wait for a later cycle.
        if (isExistLoadingTFModels()) {
            return;
        }
        // 1、更新模型，每次只更新一个
        updateTFModels();
    }

    /**
     * 关闭不允许使用的模型对象
     */
    private void closeTFModels() {
        for (AlgoTFModelProxy algoTFModelProxy : proxyMap.values()) {
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            algoTFModelProxy.closeTFModel();
        }
    }

    /**
     * 存在加载中的模型对象
     */
    private boolean isExistLoadingTFModels() {
        for (AlgoTFModelProxy algoTFModelProxy : proxyMap.values()) {
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            if (algoTFModelProxy.hasTwoRunningModel()) {
                return true;
            }
        }
        return false;
    }


    /**
     * 按更新时间顺序尝试更新模型对象
     */
    private void updateTFModels() {
        // 更新时间升序排列
        List<AlgoTFModelProxy> algoTFModelProxies = new ArrayList<>(proxyMap.values());
        // The cast assumes every stored proxy is an AlgoTFModelProxyImpl. A proxy that was never
        // updated has time 0 and sorts first.
        algoTFModelProxies.sort(Comparator.comparingLong(x -> ((AlgoTFModelProxyImpl) x).getTfModelUpdateTime()));
        for (AlgoTFModelProxy algoTFModelProxy : algoTFModelProxies) {
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            // True only when a new slot actually loaded; a failed or unneeded update moves on to
            // the next proxy.
            if (algoTFModelProxy.updateTFModel()) {
                // 成功更新一个，即退出更新任务
                return;
            }
        }
    }
}
