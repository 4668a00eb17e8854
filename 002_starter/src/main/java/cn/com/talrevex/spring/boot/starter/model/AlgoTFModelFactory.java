/*
 * Hands out the LocalTFModel to use for a given key.
 */
package cn.com.talrevex.spring.boot.starter.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

public interface AlgoTFModelFactory {
    public LocalTFModel getTFModel(String tfKey);
}
