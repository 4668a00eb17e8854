package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.impl;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.AlgoTFModelFactory;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.AlgoTFModelProxy;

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

/**
 * TFModel 灰度版的工厂类
 */
@Slf4j
@Component
@EnableScheduling
public class AlgoTFModelFactoryImpl implements AlgoTFModelFactory {

    /**
     * 加载标记: 0 空闲, 1 正在加载
     */
    private final AtomicInteger loadingFlag = new AtomicInteger(0);

    /**
     * TF Model 代理集合 K -> Tfkey, V -> TFModelProxyInfo
     */
    private final Map<String, AlgoTFModelProxy> proxyMap = new ConcurrentHashMap<>();

    /**
     * 获取用于计算的TFModel
     *      1.先查看代理集合中,是否已经缓存指定的TF模型
     *      2.如果已经存在,则返回一个可用状态的TFModel,否则继续下一步
     *      3.如果当前没有其他线程正在加载TF模型,则新建TF模型代理
     *      4.并返回可用状态的TFModel
     *
     * @param tfKey 模型的key
     * @return 返回一个可用状态的TF model
     */
    @Override
    public LocalTFModel getTFModel(String tfKey) {
        // A cached proxy is always used, even when it returns null because neither of its models
        // is running. Such proxies leave the map only through the scheduled task.
        // One get, so a proxy that the scheduled task removes meanwhile is not read as null.
        AlgoTFModelProxy algoTFModelProxy = proxyMap.get(tfKey);
        if (algoTFModelProxy != null) {
            return algoTFModelProxy.chooseTFModel();
        }

        // Only one thread builds a proxy at a time. Any other caller that misses the cache
        // meanwhile gets null instead of waiting.
        if (loadingFlag.compareAndSet(0, 1)) {
            AlgoTFModelProxy proxy;
            try {
                // a caller that missed the cache while another built this key's proxy uses that one
                AlgoTFModelProxy stored = proxyMap.get(tfKey);
                proxy = stored != null ? stored : new AlgoTFModelProxyImpl(tfKey);
                proxyMap.putIfAbsent(tfKey, proxy);
            } catch (Exception e) {
                log.warn("AlgoTFModelProxy init error", e);
                // The flag is cleared on failure too, so a later call can try the load again.
                loadingFlag.set(0);
                return null;
            }
            loadingFlag.set(0);
            return proxy.chooseTFModel();
        }
        return null;
    }

    /**
     * 定时任务:
     * 1.关闭允许关闭的tf模型
     * 2.更新tf模型
     */
    @Scheduled(fixedDelay = 120 * 1000L)
    void updateTFModelTask() {
        if (MapUtils.isEmpty(proxyMap)) {
            return;
        }

        //关闭允许关闭的tfModel, 并移除需要释放的代理
        closeTFModels();

        //如果有正在加载的模型则等待下次循环,否则更新tfModel
        if (isExistLoadingTFModels()) {
            // While any proxy serves two models, no new version is loaded. The close step above
            // has to retire one of them first.
            return;
        }

        updateTFModels();

    }


    /**
     * 遍历代理集合，调用代理对象去关闭TFModel
     */
    private void closeTFModels() {
        // Removing entries inside this loop is allowed because ConcurrentHashMap iterators are
        // weakly consistent.
        for(Map.Entry<String, AlgoTFModelProxy> entry: proxyMap.entrySet()) {
            AlgoTFModelProxy algoTFModelProxy = entry.getValue();
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            algoTFModelProxy.closeTFModel();
            if (algoTFModelProxy.needFlush()) {
                // A proxy with neither model running can serve nothing, so it is dropped. The next
                // getTFModel for that key builds a fresh one.
                proxyMap.remove(entry.getKey());
            }
        }
    }

    /**
     * 遍历代理集合,判断是否已经存在一个正在加载新的TFModel
     * @return boolean
     */
    private boolean isExistLoadingTFModels () {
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
     *  遍历并更新代理集合中的TFModel
     *  更新TFModel时,将TFModel按照上次更新的时间排序
     *  确保每次定时任务循环到的TFModel不是同一个,并且不会其中的某一个TFModel会一直不会得到更新
     */
    private void updateTFModels() {
        List<AlgoTFModelProxy> algoTFModelProxies = new ArrayList<>(proxyMap.values());
        // The least recently updated proxies come first. The cast holds because getTFModel only
        // ever stores AlgoTFModelProxyImpl.
        algoTFModelProxies.sort(Comparator.comparingLong(x -> {
            return ((AlgoTFModelProxyImpl) x).getTfModelUpdateTime();
        }));

        for (AlgoTFModelProxy algoTFModelProxy : algoTFModelProxies) {
            if (Objects.isNull(algoTFModelProxy)) {
                continue;
            }
            // At most one proxy loads a new version per run, and runs are 120 s apart after each
            // finishes.
            if (algoTFModelProxy.updateTFModel()) {
                return;
            }
        }
    }
}
