/*
 * Manages two model slots for one key, so a new model version can be loaded beside the serving one
 * and traffic moved over gradually. The constructor loads slot A at once and leaves B stopped.
 * updateTFModel loads a changed version into whichever slot is stopped, and chooseTFModel routes
 * requests between the two while both run. closeTFModel stops a slot once it has been idle for two
 * minutes while its partner runs. Because reads through chooseTFModel stamp access times, the old
 * slot goes idle once traffic has moved to the new one. tfModelUpdateTime records the last
 * attempted load and sets this proxy's place in the factory's update order.
 */
package cn.com.talrevex.spring.boot.starter.model.service.impl;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.model.enums.AlgoTFModelStatusEnum;
import cn.com.talrevex.spring.boot.starter.model.model.AlgoTFModel;
import cn.com.talrevex.spring.boot.starter.model.service.AlgoTFModelProxy;
import cn.com.talrevex.spring.boot.starter.model.support.ChooseTFModelStrategy;
import cn.com.talrevex.spring.boot.starter.model.support.StrategyFactory;
import lombok.Data;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态加载模型代理类
 */
@Data
public class AlgoTFModelProxyImpl implements AlgoTFModelProxy {

    private static final Logger log = LoggerFactory.getLogger(AlgoTFModelProxyImpl.class);

    /**
     * Shared by every proxy and used only by getTFModelWithWeight.
     */
    private static Random random = new Random();
    /**
     * tf模型的唯一标识
     */
    private String tfKey;

    /**
     * 模型1
     */
    private AlgoTFModel algoTFModel1;

    /**
     * 模型2
     */
    private AlgoTFModel algoTFModel2;

    /**
     * 模型更新时间
     */
    private long tfModelUpdateTime;

    /**
     * 代理类
     */
    AlgoTFModelProxyImpl(String tfKey) throws Exception {
        this.tfKey = tfKey;
        LocalTFModel localTFModel = new LocalTFModel();
        try {
            // A load failure propagates, so the factory stores no proxy for this key.
            localTFModel.loadModel(tfKey);
        } catch (Exception e) {
            log.warn("localTFModel loadModel error...", e);
            throw e;
        }
        this.algoTFModel1 = new AlgoTFModel(localTFModel, AlgoTFModelStatusEnum.RUNNING.getCode(), tfKey + "-A");
        // Slot B starts with no model and null times, so it is neither running nor closable until
        // an update loads it.
        this.algoTFModel2 = new AlgoTFModel(AlgoTFModelStatusEnum.STOP.getCode(), tfKey + "-B");
    }

    @Override
    public LocalTFModel chooseTFModel() {
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return null;
        }
        if (algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return algoTFModel1.getLocalTFModel();
        }
        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning()) {
            return algoTFModel2.getLocalTFModel();
        }
        // 两个都是running状态，选取一个
        AlgoTFModel newTFModel;
        AlgoTFModel oldTFModel;
        // Running slots always have a load time, from the constructor or loadTFModel, so compareTo
        // never sees null. On a tie, slot 2 counts as the new one.
        if (algoTFModel1.getLoadTime().compareTo(algoTFModel2.getLoadTime()) > 0) {
            newTFModel = algoTFModel1;
            oldTFModel = algoTFModel2;
        } else {
            newTFModel = algoTFModel2;
            oldTFModel = algoTFModel1;
        }
        // 一分钟之后，走的是新模型
        Long loadTime = newTFModel.getLoadTime();
        // After 60000 ms every request goes to the new slot, so the old one stops being read and
        // becomes closable two minutes later.
        if (System.currentTimeMillis() - loadTime >= 1000 * 60) {
            return newTFModel.getLocalTFModel();
        }
        // Within the first minute, the per-key strategy decides each request from the new slot's
        // load time; a request it refuses is served by the old slot.
        ChooseTFModelStrategy strategy = StrategyFactory.getStrategy(tfKey);
        if (strategy.tryAcquire(loadTime)) {
            return newTFModel.getLocalTFModel();
        }
        return oldTFModel.getLocalTFModel();
    }

    @Override
    public void closeTFModel() {
        // An idle slot closes only while the other one runs: the factory keeps this proxy, so its
        // only running slot has to stay.
        if (algoTFModel1.isAllowClose() && algoTFModel2.isRunning()) {
            algoTFModel1.doCloseTFModel();
        }
        if (algoTFModel2.isAllowClose() && algoTFModel1.isRunning()) {
            algoTFModel2.doCloseTFModel();
        }
    }

    @Override
    public boolean updateTFModel() {
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            // 两个模型都不是running状态，此时不更新
            return false;
        }
        // This one fresh instance both looks up the latest version and, if loaded, becomes the new
        // slot's model.
        LocalTFModel localTFModel = new LocalTFModel();
        // Only a proxy with exactly one running slot updates, so the stopped slot is the only one
        // overwritten.
        if (algoTFModel1.isRunning() && !algoTFModel2.isRunning() && algoTFModel1.isLatestVersion(localTFModel, tfKey)) {
            // 模型1是running状态且有新版本，则更新模型2
            algoTFModel2.loadTFModel(localTFModel, tfKey);
            // Stamped even when the load failed, so this proxy sorts later in the next pass and
            // other proxies get a turn.
            tfModelUpdateTime = System.currentTimeMillis();
            // The result reports whether the load actually succeeded.
            return algoTFModel2.isRunning();
        }
        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning() && algoTFModel2.isLatestVersion(localTFModel, tfKey)) {
            // 模型2是running状态且有新版本，则更新模型1
            algoTFModel1.loadTFModel(localTFModel, tfKey);
            tfModelUpdateTime = System.currentTimeMillis();
            return algoTFModel1.isRunning();
        }
        return false;
    }

    @Override
    public boolean hasTwoRunningModel() {
        // Both slots running means a switch-over is in progress; the factory uses this to hold
        // back further updates.
        return algoTFModel1.isRunning() && algoTFModel2.isRunning();
    }


    /**
     * 计算权重大小
     */
    private static double getWeight(Long loadTime) {
        // Weight grows by one for every ten seconds since load. For example, 35000 ms gives 3,
        // because the long division truncates before the result widens to double.
        long deltaTime = System.currentTimeMillis() - loadTime;
        // 逐渐增加权重
        return deltaTime / (1000 * 10L);
    }

    /**
     * 按照权重来获取模型
     */
    private LocalTFModel getTFModelWithWeight(AlgoTFModel newTFModel, AlgoTFModel oldTFModel, double weight) {
        // With weight w, the new model is chosen with a probability of about sqrt(w)/100; for
        // example, w = 4 gives 2%.
        boolean shunt = random.nextDouble() * 100 <= Math.sqrt(weight);
        if (shunt) {
            return newTFModel.getLocalTFModel();
        }
        return oldTFModel.getLocalTFModel();
    }
}
