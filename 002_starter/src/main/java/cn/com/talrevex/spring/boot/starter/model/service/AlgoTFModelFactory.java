package cn.com.talrevex.spring.boot.starter.model.service;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

/**
 * 对外的模型工厂类，提供获取某个key的模型
 */
public interface AlgoTFModelFactory {

    /**
     * 获取模型对象
     *
     * @return 模型对象
     */
    LocalTFModel getTFModel(String tfKey);
}
