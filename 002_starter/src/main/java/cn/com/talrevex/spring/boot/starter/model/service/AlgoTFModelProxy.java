package cn.com.talrevex.spring.boot.starter.model.service;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

/**
 * 模型代理，管理同一个key下的两个模型
 */
public interface AlgoTFModelProxy {

    /**
     * 选择最新的模型对象
     */
    LocalTFModel chooseTFModel();

    /**
     * 关闭不允许使用的模型
     */
    void closeTFModel();

    /**
     * 更新模型
     */
    boolean updateTFModel();

    /**
     * 本地是否有两个加载好的模型
     *
     * @return true:有两个模型加载完成，false:没有两个模型加载完成
     */
    boolean hasTwoRunningModel();
}
