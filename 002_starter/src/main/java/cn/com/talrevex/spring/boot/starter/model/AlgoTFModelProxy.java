/*
 * Declares how a per-key holder picks, closes, reloads and reports its models.
 */
package cn.com.talrevex.spring.boot.starter.model;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

public interface AlgoTFModelProxy {

    LocalTFModel chooseTFModel();

    void closeTFModel();

    boolean updateTFModel();

    boolean hasTwoRunningModel();

}
