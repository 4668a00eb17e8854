/*
 * Keeps two slots, A and B, for one key and shifts traffic from the old model to a newly loaded
 * one. The constructor loads A and leaves B stopped, throwing if the load fails. updateTFModel
 * loads the latest version into the stopped slot when it differs from the running one.
 * chooseTFModel then serves mostly the old slot for 90 seconds, with a rising chance of the new
 * one, and only the new one after that. Once the old slot has gone unread for two minutes,
 * closeTFModel stops it, freeing it for the next update.
 */
package cn.com.talrevex.spring.boot.starter.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.model.enums.AlgoTFModelStatusEnum;

import java.util.Random;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class AlgoTFModelProxyImpl implements AlgoTFModelProxy {

    private final static Logger log = LoggerFactory.getLogger(AlgoTFModelProxyImpl.class);

    private String tfKey;

    private AlgoTFModel algoTFModel1;

    private AlgoTFModel algoTFModel2;

    private static Random random = new Random();

    /**
     * Set on each reload attempt that finds a newer version, even if the load fails; the factory
     * orders proxies by it.
     */
    private long tfModelUpdateTime;

    AlgoTFModelProxyImpl(String tfKey) throws Exception {
        this.tfKey = tfKey;
        LocalTFModel localTFModel = new LocalTFModel();
        try {
            localTFModel.loadModel(tfKey);
        }catch (Exception e) {
            log.warn( "localTFModel loadModel error...", e);
            throw  e;
        }
        algoTFModel1 = new AlgoTFModel(localTFModel, AlgoTFModelStatusEnum.RUNNING.getCode(), tfKey + "-A");
        algoTFModel2 = new AlgoTFModel(AlgoTFModelStatusEnum.STOP.getCode(), tfKey + "-B");
    }

    @Override
    public LocalTFModel chooseTFModel() {
        if (!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return null;
        }
        if(algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return algoTFModel1.getLocalTFModel();
        }
        if (!algoTFModel1.isRunning() && algoTFModel2.isRunning()) {
            return algoTFModel2.getLocalTFModel();
        }
        AlgoTFModel newTFModel;
        AlgoTFModel oldTFModel;
        // Both slots are running here, so both have a load time set by their load.
        if(algoTFModel1.getLoadTime().compareTo(algoTFModel2.getLoadTime()) > 0) {
            newTFModel = algoTFModel1;
            oldTFModel = algoTFModel2;
        }else {
            newTFModel = algoTFModel2;
            oldTFModel = algoTFModel1;
        }
        Long loadTime = newTFModel.getLoadTime();
        // Example: 30 s after the new load the weight is 3, and the new model is picked about 1.7%
        // of the time.
        if(System.currentTimeMillis() - loadTime < 90*1000) {
            double weight = getWeight(loadTime);
            return getTFModelWithWeight(newTFModel, oldTFModel ,weight);
        }
        return newTFModel.getLocalTFModel();
    }

    @Override
    public void closeTFModel() {
        // An idle slot closes only while the other one runs: the factory keeps this proxy, so its
        // only running slot has to stay.
        if(algoTFModel1.isAllowClose() && algoTFModel2.isRunning()) {
            algoTFModel1.doCloseTFModel();
        }
        // If A was just closed it no longer runs, so B is kept; one call closes at most one slot.
        if(algoTFModel2.isAllowClose() && algoTFModel1.isRunning()) {
            algoTFModel2.doCloseTFModel();
        }
    }

    @Override
    public boolean updateTFModel() {
        if(!algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            return false;
        }
        // A fresh instance is used for the version lookup and, when a reload is due, becomes the
        // new slot's model.
        LocalTFModel localTFModel = new LocalTFModel();
        if(algoTFModel1.isRunning() && !algoTFModel2.isRunning()) {
            if(algoTFModel1.isLatestVersion(localTFModel, tfKey)) {
                algoTFModel2.loadTFModel(localTFModel, tfKey);
                tfModelUpdateTime = System.currentTimeMillis();
                // True only if the load succeeded, since a failed load leaves the slot stopped.
                return algoTFModel2.isRunning();
            }
            return false;
        }
        if(!algoTFModel1.isRunning() && algoTFModel2.isRunning()) {
            if(algoTFModel2.isLatestVersion(localTFModel, tfKey)) {
                algoTFModel1.loadTFModel(localTFModel, tfKey);
                tfModelUpdateTime = System.currentTimeMillis();
                return algoTFModel1.isRunning();
            }
        }
        // Reached when both slots run, or when no newer version was found.
        return false;
    }

    @Override
    public boolean hasTwoRunningModel() {
        return algoTFModel1.isRunning() && algoTFModel2.isRunning();
    }

    private static double getWeight(Long loadTime) {
        // The long division truncates to whole tens of seconds before widening to double: 59999 ms
        // gives 5.
        long deltaTime = System.currentTimeMillis() - loadTime;
        // 权重最大为8
        return deltaTime/(10*1000);
    }

    /**
     * Picks the new model with probability sqrt(weight)/100, so weight 8 gives about 2.8%, and
     * weight 0 only when nextDouble returns exactly 0.
     */
    private LocalTFModel getTFModelWithWeight(AlgoTFModel newTFModel, AlgoTFModel oldTFModel, double weight) {
        // 权重越大，返回旧模型的概率越小
        boolean shunt = random.nextDouble() * 100 <= Math.sqrt(weight);
        if(shunt) {
            return newTFModel.getLocalTFModel();
        }
        return oldTFModel.getLocalTFModel();
    }
}
