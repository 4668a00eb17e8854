/*
 * Holds one LocalTFModel slot with its status code, load time and last access time, so a proxy can
 * run two slots side by side and swap versions. Reading the model through getLocalTFModel stamps
 * the access time, and isAllowClose uses that stamp to find a slot that has sat unread for over
 * two minutes.
 */
package cn.com.talrevex.spring.boot.starter.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;
import cn.com.talrevex.spring.boot.starter.model.enums.AlgoTFModelStatusEnum;

import java.util.Objects;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class AlgoTFModel {

    private final static Logger log = LoggerFactory.getLogger(AlgoTFModel.class);

    /**
     * Idle limit in milliseconds: 2 * 60 * 1000 = 120000, two minutes.
     */
    private final static Long CLOSE_TF_MODEL_TIME = 2 * 60 * 1000L;

    private LocalTFModel localTFModel;

    private Long lastAccessTime;

    private Long loadTime;

    private int status;

    private String name;

    /**
     * Builds an empty slot with no model, so loadTime and lastAccessTime stay null until a load.
     */
    AlgoTFModel(int status, String name) {
        this.status = status;
        this.name = name;
    }

    AlgoTFModel(LocalTFModel localTFModel, int status, String name) {
        this.localTFModel = localTFModel;
        this.status = status;
        this.loadTime = System.currentTimeMillis();
        this.name = name;
    }

    /**
     * Lombok keeps this hand-written getter, so every read records the access time that
     * isAllowClose checks.
     */
    public LocalTFModel getLocalTFModel() {
        this.lastAccessTime = System.currentTimeMillis();
        return localTFModel;
    }

    public boolean isRunning() {
        return this.status == AlgoTFModelStatusEnum.RUNNING.getCode();
    }

    public boolean isAllowClose() {
        // A slot never read through getLocalTFModel has a null access time and is never closable.
        return lastAccessTime != null && System.currentTimeMillis() - this.lastAccessTime > CLOSE_TF_MODEL_TIME;
    }

    public void doCloseTFModel() {
        try {
            localTFModel.close();
            log.info("关闭tf模型, name:{}", name);
        } catch (Exception e) {
            log.warn( "AlgoTFModel doClose error", e);
            // A failed close leaves the model, status and times as they were.
            return;
        }
        localTFModel = null;
        status = AlgoTFModelStatusEnum.STOP.getCode();
        lastAccessTime = null;
        loadTime = null;
    }

    public boolean isLatestVersion(LocalTFModel localTFModel, String tfKey) {
        try {
            Long lastVersion = localTFModel.getLastVersion(tfKey);
            // Returns true when the newest version differs from the held model's version, meaning
            // a reload is due; a lookup error returns false.
            return !Objects.equals(String.valueOf(lastVersion), this.localTFModel.getVersion());
        } catch (Exception e) {
            log.warn( "AlgoTFModel getLastVersion error", e);
            return false;
        }
    }

    public void loadTFModel(LocalTFModel localTFModel, String tfKey) {
        try {
            localTFModel.loadModel(tfKey);
            log.info("加载tf模型, name:{}", name);
        } catch (Exception e) {
            log.warn("AlgoTFModel loadModel error", e);
            return;
        }
        // Reached only after a successful load; on failure the slot keeps its old status, model
        // and times.
        status = AlgoTFModelStatusEnum.RUNNING.getCode();
        loadTime = System.currentTimeMillis();
        this.localTFModel = localTFModel;
    }


}
