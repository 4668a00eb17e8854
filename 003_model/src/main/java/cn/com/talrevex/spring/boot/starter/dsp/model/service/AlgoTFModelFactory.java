package cn.com.talrevex.spring.boot.starter.dsp.model.service;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModelV2;

/**
 * 模型工厂
 */
public interface AlgoTFModelFactory {

    /**
     * 获取TFModel
     * @param tfKey tfKey
     * @return 模型实例
     */
    LocalTFModelV2 getTFModel(String tfKey);
}
