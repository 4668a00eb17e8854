/*
 * Wraps one model slot: the loaded LocalTFModelV2 with its RUNNING or STOP status, load time and
 * last access time. Each read of the model stamps the access time, and isAllowClose measures that
 * against a two-minute idle limit. doCloseTFModel empties the slot to STOP and loadTFModel fills
 * it to RUNNING; both log any failure and then leave every field unchanged.
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModelV2;
import cn.com.talrevex.spring.boot.starter.dsp.model.enums.AlgoTFModelStatusEnum;

import java.util.Objects;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * 模型实体类
 */
@Slf4j
@Data
public class AlgoTFModel {


    /**
     * 2 * 60 * 1000 = 120000 ms, so a slot becomes closable after more than two minutes without a
     * read.
     */
    private static final Long CLOSE_TF_MODEL_TIME = 2 * 60 * 1000L;

    /**
     * 模型对象
     */
    private LocalTFModelV2 localTFModel;
    /**
     * 上次访问时间
     */
    private Long lastAccessTime;
    /**
     * 模型加载时间
     */
    private Long loadTime;
    /**
     * 状态,AlgoTFModelStatusEnum
     */
    private int status;
    /**
     * name
     */
    private String name;

    public AlgoTFModel(int status, String name) {
        this.status = status;
        this.name = name;
    }

    public AlgoTFModel(LocalTFModelV2 localTFModel, int status, String name) {
        this.localTFModel = localTFModel;
        this.status = status;
        this.loadTime = System.currentTimeMillis();
        this.name = name;
    }


    /**
     * 获取localTFModel, 更新上次访问时间
     * @return 模型对象
     */
    public LocalTFModelV2 getLocalTFModel() {
        // Every routing call from the proxy comes through here, so a slot that still gets traffic
        // keeps resetting its idle timer.
        this.lastAccessTime = System.currentTimeMillis();
        return localTFModel;
    }


    /**
     * 是否正在运行
     * @return true 运行中
     */
    public boolean isRunning() {
        return status == AlgoTFModelStatusEnum.RUNNING.getCode();
    }

    /**
     * 模型是否允许关闭, 判断依据为是否超过指定时长未被请求
     * @return true 允许关闭
     */
    public boolean isAllowClose() {
        // A slot never read since loading, or already closed, has a null access time and never
        // qualifies; e.g. last read at t, then at t + 121000 ms the gap exceeds 120000.
        return lastAccessTime != null &&
                System.currentTimeMillis() - lastAccessTime > CLOSE_TF_MODEL_TIME;
    }

    /**
     * 关闭TFModel
     */
    public void doCloseTFModel() {
        try {
            this.localTFModel.close();
            log.info("关闭tf模型, name:{}", name);
        } catch (Exception e) {
            log.warn("AlgoTFModel doClose error", e);
            return;
        }
        // Reached only after a successful close; on failure the slot stays RUNNING with its model,
        // so the next scheduled pass tries again.
        this.localTFModel = null;
        this.status = AlgoTFModelStatusEnum.STOP.getCode();
        this.lastAccessTime = null;
        this.loadTime = null;
    }

    /**
     * 判断是否存在与当前模型版本号不同的最新版本
     * @param localTFModel 未使用
     * @param tfKey tfKey
     * @return true 最新版本号与当前模型版本号不同; 获取失败时返回 false
     */
    public boolean isLatestVersion(LocalTFModelV2 localTFModel, String tfKey) {
        try {
            String lastVersion = LocalTFModelV2.getLastVersion(tfKey);
            // True when the latest version for tfKey differs from the loaded one; if this slot
            // holds no model the call fails and false is returned.
            return !Objects.equals(lastVersion, this.localTFModel.getVersion());
        } catch (Exception e) {
            log.warn("AlgoTFModel getLastVersion error", e);
            return false;
        }
    }

    /**
     * 加载模型
     * @param localTFModel 待加载的模型对象
     * @param tfKey tfKey
     */
    public void loadTFModel(LocalTFModelV2 localTFModel, String tfKey) {
        try {
            localTFModel.loadModel(tfKey);
            log.info("加载tf模型, name:{}", name);
        } catch (Exception e) {
            log.warn("AlgoTFModel loadModel error", e);
            return;
        }
        // Fields change only after loadModel succeeds; this load time is what the proxy compares
        // to tell the newer slot.
        this.status = AlgoTFModelStatusEnum.RUNNING.getCode();
        this.loadTime = System.currentTimeMillis();
        this.localTFModel = localTFModel;
    }

}
