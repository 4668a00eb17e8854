package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

/**
 * TF Model 多版本
 */
public interface AlgoTFModelFactory {
    /**
     * 选择模型
     * @param tfKey 模型的key
     * @return localTFModel
     */
    LocalTFModel getTFModel(String tfKey);
}
