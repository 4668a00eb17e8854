/*
 * Keeps two slots for one key so that a new model version can load next to the running one. The
 * constructor loads slot A and leaves B stopped, and updateTFModel loads a differing version into
 * whichever slot is stopped. chooseTFModel splits requests between the two during a 90-second
 * warm-up, then sends them only to the newer slot. The old slot then goes unread, closeTFModel
 * stops it after two idle minutes, and only one slot is left running. needFlush reports when both
 * slots have stopped.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.service.impl;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModelV2;
import cn.com.talrevex.spring.boot.starter.dsp.model.enums.AlgoTFModelStatusEnum;
import cn.com.talrevex.spring.boot.starter.dsp.model.model.AlgoTFModel;
import cn.com.talrevex.spring.boot.starter.dsp.model.service.AlgoTFModelProxy;
import cn.com.talrevex.spring.boot.starter.dsp.model.support.ChooseTFModelStrategy;
import cn.com.talrevex.spring.boot.starter.dsp.model.support.StrategyFactory;

import java.util.Random;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 模型代理逻辑
 */
@Slf4j
@Data
public class AlgoTFModelProxyImpl implements AlgoTFModelProxy{

    private static Random random = new Random();

    /**
     * tfKey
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
     * 模型最后更新时间
     */
    private long tfModelUpdateTime;



    /**
     * Rethrows when the first load fails, so the factory caches nothing for the key.
     */
    AlgoTFModelProxyImpl(String tfKey) throws Exception {
        this.tfKey = tfKey;
        LocalTFModelV2 localTFModel = new LocalTFModelV2();
        try {
            localTFModel.loadModel(tfKey);
        } catch (Exception e) {
            log.warn("localTFModel loadModel error...", e);
            throw e;
        }
        this.algoTFModel1 = new AlgoTFModel(localTFModel, AlgoTFModelStatusEnum.RUNNING.getCode(), tfKey + "-A");
        this.algoTFModel2 = new AlgoTFModel(AlgoTFModelStatusEnum.STOP.getCode(), tfKey + "-B");
    }

    @Override
    public LocalTFModelV2 chooseTFModel() {
        // With one running slot every request goes to it; with none, null is returned.
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return null;
        }
        if (algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return algoTFModel1.getLocalTFModel();
        }
        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning()) {
            return algoTFModel2.getLocalTFModel();
        }
        /*
            两个模型都在运行: 加载时间较晚的为新模型, 预热时间内按策略在新旧模型间分流,
            预热时间过后只使用新模型
         */
        AlgoTFModel newTFModel;
        AlgoTFModel oldTFModel;
        // The slot with the later load time is treated as new; on a tie slot 2 counts as new.
        if (algoTFModel1.getLoadTime().compareTo(algoTFModel2.getLoadTime()) > 0) {
            newTFModel = algoTFModel1;
            oldTFModel = algoTFModel2;
        }else {
            newTFModel = algoTFModel2;
            oldTFModel = algoTFModel1;
        }
        Long loadTime = newTFModel.getLoadTime();
        // 预热时间硬编码, 单位毫秒
        if (System.currentTimeMillis() - loadTime >= 1000 * 60 * 1.5) {
            return newTFModel.getLocalTFModel();
        }

        ChooseTFModelStrategy strategy = StrategyFactory.getStrategy();
        // Each rejected request reads the old model, which keeps the old slot's idle timer running
        // during warm-up.
        if (strategy.tryAcquire(loadTime)) {
            return newTFModel.getLocalTFModel();
        }
        return oldTFModel.getLocalTFModel();
    }

    @Override
    public void closeTFModel() {
        // Both checks run before either close, and even a sole running slot is closed, so a key
        // unread for two minutes ends with both slots stopped and the factory drops it.
        boolean allowClose1 = algoTFModel1.isAllowClose();
        boolean allowClose2 = algoTFModel2.isAllowClose();

        if (allowClose1) {
            algoTFModel1.doCloseTFModel();
        }
        if (allowClose2) {
            algoTFModel2.doCloseTFModel();
        }
    }

    @Override
    public boolean updateTFModel() {
        // 全部停止, 无法加载数据
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return false;
        }
        LocalTFModelV2 localTFModel = new LocalTFModelV2();
        // 模型1运行, 模型2停止
        if (algoTFModel1.isRunning() && !algoTFModel2.isRunning() &&
                algoTFModel1.isLatestVersion(localTFModel, tfKey)) {
            // loadTFModel swallows failures and then leaves the slot STOP, so a failed load
            // returns false and the factory goes on to the next key.
            algoTFModel2.loadTFModel(localTFModel, tfKey);
            // The update time is set even when the load fails, so that key moves behind the others
            // in the factory's oldest-first order.
            tfModelUpdateTime = System.currentTimeMillis();
            return algoTFModel2.isRunning();
        }
        // 模型1停止, 模型2运行
        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning() &&
                algoTFModel2.isLatestVersion(localTFModel, tfKey)) {
            algoTFModel1.loadTFModel(localTFModel, tfKey);
            tfModelUpdateTime = System.currentTimeMillis();
            return algoTFModel1.isRunning();
        }
        // Both slots running, or no differing version: nothing is loaded.
        return false;
    }

    @Override
    public boolean hasTwoRunningModel() {
        return algoTFModel1.isRunning() && algoTFModel2.isRunning();
    }

    @Override
    public boolean needFlush() {
        return !algoTFModel1.isRunning() && !algoTFModel2.isRunning();
    }

}
