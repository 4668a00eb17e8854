/*
 * Keeps two model slots for one key so a new version can load while the old one keeps serving. The
 * constructor loads slot A as running and leaves slot B stopped. chooseTFModel returns the only
 * running slot; when both run, it returns the newer one, either after 90 seconds or when the
 * strategy admits it. updateTFModel loads the idle slot once the running one passes
 * isLatestVersion. closeTFModel shuts slots that allow closing, and needFlush then reports whether
 * no slot is left running.
 */
package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.impl;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service.AlgoTFModelProxy;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support.ChooseTFModelStrategy;
import cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.support.StrategyFactory;
import cn.com.talrevex.spring.boot.starter.model.enums.AlgoTFModelStatusEnum;
import cn.com.talrevex.spring.boot.starter.model.model.AlgoTFModel;

import java.util.Random;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * TF灰度版的代理实现
 * 保存了两个版本的TFModel
 * */
@Slf4j
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class AlgoTFModelProxyImpl implements AlgoTFModelProxy {

    /**
     * Static, so every proxy instance draws from the same generator.
     */
    private static Random random = new Random();

    private String tfKey;

    /**
     * TF模型 A
     */
    private AlgoTFModel algoTFModel1;

    /**
     * TF模型 B
     */
    private AlgoTFModel algoTFModel2;

    /**
     * TF模型更新时间
     */
    private long tfModelUpdateTime;


    /**
     * AlgoTFModelProxy的构造函数,加载一个TF模型
     * @param tfKey 模型的key
     * @throws Exception 模型加载失败时抛出
     */
    AlgoTFModelProxyImpl(String tfKey) throws Exception {
        this.tfKey = tfKey;
        LocalTFModel localTFModel = new LocalTFModel();
        // The exception is rethrown so the factory's catch returns null and never caches a proxy
        // without a loaded model.
        try {
            localTFModel.loadModel(tfKey);
        } catch (Exception e) {
            log.warn("localTFModel loadModel error...", e);
            throw e;
        }
        algoTFModel1 = new AlgoTFModel(
                localTFModel, AlgoTFModelStatusEnum.RUNNING.getCode(), tfKey + "-A");

        // Slot B holds no model yet; updateTFModel fills it later.
        algoTFModel2 = new AlgoTFModel(AlgoTFModelStatusEnum.STOP.getCode(), tfKey + "-B");
    }


    /**
     *  选择TF 模型
     *  @return null 或 一个可用的LocalTFModel
     */
    @Override
    public LocalTFModel chooseTFModel() {
        // A proxy with neither slot running gives null, which the factory hands straight to its
        // caller.
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return null;
        }

        if (algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return algoTFModel1.getLocalTFModel();
        }

        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning()) {
            return algoTFModel2.getLocalTFModel();
        }

        AlgoTFModel newTFModel;
        AlgoTFModel oldTFModel;


        // Equal load times fall to the else branch, so slot B counts as newer.
        if (algoTFModel1.getLoadTime().compareTo(algoTFModel2.getLoadTime()) > 0) {
            newTFModel = algoTFModel1;
            oldTFModel = algoTFModel2;
        } else {
            newTFModel = algoTFModel2;
            oldTFModel = algoTFModel1;
        }

        Long loadTime = newTFModel.getLoadTime();
        // A model loaded 100,000 ms ago passes this check and always wins; one loaded 30,000 ms
        // ago goes to the strategy instead.
        if((System.currentTimeMillis() - loadTime) >= 90 * 1000L) {
            return newTFModel.getLocalTFModel();
        }

        ChooseTFModelStrategy strategy = StrategyFactory.getStrategy();
        if(strategy.tryAcquire(loadTime)) {
            return newTFModel.getLocalTFModel();
        }

        return oldTFModel.getLocalTFModel();
    }

    /**
     * 关闭两个模型中允许关闭的模型
     */
    @Override
    public void closeTFModel() {
        // Both flags are read first, then each allowed slot is closed.
        boolean allowClose1 = algoTFModel1.isAllowClose();
        boolean allowClose2 = algoTFModel2.isAllowClose();
        if (allowClose1) {
            algoTFModel1.doCloseTFModel();
        }

        if(allowClose2) {
            algoTFModel2.doCloseTFModel();
        }
    }

    /**
     * 1.只有一个模型在运行时,向另一个模型加载新的模型版本
     * 2.仅当运行中的模型通过isLatestVersion校验时才加载
     * 3.模型加载成功之后，tfModelUpdateTime更新为当前加载时间，返回true
     */
    @Override
    public boolean updateTFModel() {
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return false;
        }
        // This instance is passed to isLatestVersion and then to loadTFModel; at most one branch
        // can match, because each needs exactly one slot running.
        LocalTFModel localTFModel = new LocalTFModel();
        if (algoTFModel1.isRunning() && !algoTFModel2.isRunning() && algoTFModel1.isLatestVersion(localTFModel, tfKey)) {
            algoTFModel2.loadTFModel(localTFModel, tfKey);
            // The time is set even when the load leaves the slot stopped, so the factory's sort by
            // this time moves the proxy back either way.
            tfModelUpdateTime = System.currentTimeMillis();
            return algoTFModel2.isRunning();
        }

        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning() && algoTFModel2.isLatestVersion(localTFModel, tfKey)) {
            algoTFModel1.loadTFModel(localTFModel, tfKey);
            tfModelUpdateTime = System.currentTimeMillis();
            return algoTFModel1.isRunning();
        }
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

    private static double getWeight(Long loadTime) {
        long deltaTime = (System.currentTimeMillis() - loadTime);
        // Long division drops to whole 10-second steps: 25,000 ms gives 2.0.
        return deltaTime / (10 * 1000);
    }

    private LocalTFModel getTFModelWithWeight(AlgoTFModel newTFModel, AlgoTFModel oldTFModel, double weight) {
        // A weight of 4 gives sqrt 2, so the newer model is returned on about 2 percent of calls.
        boolean shunt = (random.nextDouble() * 100.0 <= Math.sqrt(weight));
        if(shunt) {
            return newTFModel.getLocalTFModel();
        }else{
            return oldTFModel.getLocalTFModel();
        }
    }
}
