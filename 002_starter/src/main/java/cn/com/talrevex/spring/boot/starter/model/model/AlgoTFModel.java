/*
 * Wraps one LocalTFModel slot with its status, load time and last access time, so a proxy can keep
 * two slots per key and swap between them. Each read of the model stamps the access time.
 * isAllowClose uses that stamp to tell when the slot has been idle for more than two minutes, and
 * doCloseTFModel then empties the slot and sets it to STOP. loadTFModel and doCloseTFModel change
 * the slot's state only after the library call succeeds, so a failed load or close leaves the slot
 * as it was.
 */
package cn.com.talrevex.spring.boot.starter.model.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.model.enums.AlgoTFModelStatusEnum;
import lombok.Data;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地的一个tf模型槽位，记录模型对象、访问时间、加载时间和状态
 */
@Data
public class AlgoTFModel {

    private static final Logger log = LoggerFactory.getLogger(AlgoTFModel.class);

    /**
     * Two minutes in milliseconds (1000 * 60 * 2 = 120000); the L suffix makes the product a Long.
     */
    private static final Long CLOSE_TF_MODEL_TIME = 1000 * 60 * 2L;

    /**
     * 模型
     */
    private LocalTFModel localTFModel;

    /**
     * 最近访问时间
     */
    private Long lastAccessTime;

    /**
     * 加载时间
     */
    private Long loadTime;

    /**
     * 模型状态
     */
    private int status;

    /**
     * 模型name，tfKey加后缀，方便debug
     */
    private String name;

    /**
     * 构造函数，初始化未加载的model
     */
    public AlgoTFModel(int status, String name) {
        this.status = status;
        this.name = name;
    }

    /**
     * 构造函数，初始化加载成功的model
     */
    public AlgoTFModel(LocalTFModel localTFModel, int status, String name) {
        this.localTFModel = localTFModel;
        this.status = status;
        this.loadTime = System.currentTimeMillis();
        this.name = name;
    }

    /**
     * 获取model，同时记录访问时间
     */
    public LocalTFModel getLocalTFModel() {
        // Every read refreshes the idle timer, so a slot that is read at least once every two
        // minutes never passes isAllowClose.
        this.lastAccessTime = System.currentTimeMillis();
        return localTFModel;
    }

    /**
     * 是否正在使用
     */
    public boolean isRunning() {
        return status == AlgoTFModelStatusEnum.RUNNING.getCode();
    }

    /**
     * 是否允许关闭
     */
    public boolean isAllowClose() {
        // A slot that has never been read has a null access time and cannot be closed here. For
        // example, a read at t followed by a check at t+120001 ms returns true.
        return null != lastAccessTime && System.currentTimeMillis() - lastAccessTime > CLOSE_TF_MODEL_TIME;
    }

    /**
     * 关闭当前的tfModel对象，内部要将所有的引用置空
     */
    public void doCloseTFModel() {
        try {
            localTFModel.close();
            log.info("关闭tf模型, name:{}", this.name);
        } catch (Exception e) {
            log.warn("AlgoTFModel doClose error", e);
            // Returning here keeps the slot RUNNING with its model when close fails, so a later
            // scheduled pass can try again.
            return;
        }
        this.localTFModel = null;
        this.status = AlgoTFModelStatusEnum.STOP.getCode();
        this.lastAccessTime = null;
        this.loadTime = null;
    }

    /**
     * 最新版本是否与当前模型版本不同
     */
    public boolean isLatestVersion(LocalTFModel localTFModel, String tfKey) {
        try {
            Long lastVersion = localTFModel.getLastVersion(tfKey);
            // True when the version the library reports for tfKey differs from the loaded model's
            // version string. It is meant to be called on the running slot; any exception,
            // including a slot with no model, yields false, so no update is attempted.
            return !Objects.equals(String.valueOf(lastVersion), this.localTFModel.getVersion());
        } catch (Exception e) {
            log.warn("AlgoTFModel getLastVersion error", e);
        }
        return false;
    }

    /**
     * 加载模型，设置加载时间
     */
    public void loadTFModel(LocalTFModel localTFModel, String tfKey) {
        try {
            localTFModel.loadModel(tfKey);
            log.info("加载tf模型, name:{}", this.name);
        } catch (Exception e) {
            log.warn("AlgoTFModel loadModel error", e);
            // On failure the slot keeps its previous status and model, so the caller's isRunning
            // check reveals the failure.
            return;
        }
        this.status = AlgoTFModelStatusEnum.RUNNING.getCode();
        this.loadTime = System.currentTimeMillis();
        this.localTFModel = localTFModel;
    }
}
