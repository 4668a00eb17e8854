/*
 * Caches one model proxy per key and serves models through it, building a proxy on the first
 * request for a key. Only one proxy is built at a time: while one build holds the loading flag,
 * other callers for unknown keys get null. A scheduled task closes idle model slots. Then, unless
 * some proxy still has two running models, it reloads at most one proxy whose version changed.
 */
package cn.com.talrevex.spring.boot.starter.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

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

@Component
@EnableScheduling
public class AlgoTFModelFactoryImpl implements AlgoTFModelFactory {

    private final static Logger log = LoggerFactory.getLogger(AlgoTFModelFactoryImpl.class);

    /**
     * 0 when free and 1 while a proxy is being built; compareAndSet lets only one caller build.
     */
    private final AtomicInteger loadingFlag = new AtomicInteger(0);

    private final Map<String, AlgoTFModelProxy> proxyMap = new ConcurrentHashMap<>();

    @Override
    public LocalTFModel getTFModel(String tfKey) {
        if (proxyMap.containsKey(tfKey)) {
            AlgoTFModelProxy algoTFModelProxy = proxyMap.get(tfKey);
            return algoTFModelProxy.chooseTFModel();
        } else {
            if(loadingFlag.compareAndSet(0, 1)) {
                AlgoTFModelProxy proxy;
                try {
                    // A proxy that another caller stored for this key meanwhile is used, not a
                    // second one built.
                    AlgoTFModelProxy stored = proxyMap.get(tfKey);
                    proxy = stored != null ? stored : new AlgoTFModelProxyImpl(tfKey);
                    proxyMap.putIfAbsent(tfKey, proxy);
                }catch (Exception e) {
                    log.warn("AlgoTFModelProxy init error", e);
                    // The flag is released on failure too, else no later key could ever be built;
                    // the caller gets null.
                    loadingFlag.set(0);
                    return null;
                }
                loadingFlag.set(0);
                return proxy.chooseTFModel();
            } else {
                return null;
            }
        }
    }

    /**
     * fixedDelay counts the two minutes from the end of the previous run, so runs never overlap.
     */
    @Scheduled(fixedDelay = 2 * 60 * 1000)
    void updateTFModelTask() {
        log.info("定时任务开启");
        if(MapUtils.isEmpty(proxyMap)) {
            return;
        }
        closeTFModels();
        // Two running models mean a switch is still in progress, so no new reload starts until the
        // old slot closes.
        if(isExistLoadingTFModels()) {
            return;
        }
        updateTFModels();
    }

    private void closeTFModels() {
        for(AlgoTFModelProxy algoTFModelProxy : proxyMap.values()) {
            if(Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            algoTFModelProxy.closeTFModel();
        }
    }

    private boolean isExistLoadingTFModels() {
        for(AlgoTFModelProxy algoTFModelProxy : proxyMap.values()) {
            if(Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            if(algoTFModelProxy.hasTwoRunningModel()){
                return true;
            }
        }
        return false;
    }

    private void updateTFModels() {
        List<AlgoTFModelProxy> algoTFModelProxies = new ArrayList<>(proxyMap.values());
        // Proxies updated longest ago come first; a proxy never updated has time 0 and goes ahead
        // of all others.
        algoTFModelProxies.sort(Comparator.comparingLong(x -> ((AlgoTFModelProxyImpl) x).getTfModelUpdateTime()));
        for(AlgoTFModelProxy algoTFModelProxy : algoTFModelProxies) {
            if(Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            // Stops after the first successful reload, so each run loads at most one new model.
            if(algoTFModelProxy.updateTFModel()) {
                return;
            }
        }
    }


}
