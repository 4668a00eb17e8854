package cn.com.talrevex.spring.boot.starter.autoconfigure.tensorflow.service;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModel;

/**
 * TF Model 多版本
 */
public interface AlgoTFModelProxy {

    /**
     * 选择一个运行的Model
     * @return LocalTFModel
     */
    public LocalTFModel chooseTFModel();

    /**
     * 关闭模型:
     */
    public void closeTFModel();

    /**
     * 更新模型:
     * @return 如果更新成功，返回true,否则返回false
     */
    public boolean updateTFModel();

    /**
     *  是否有两个Model 同时在运行:
     * @return 两个Model 都处于Running 返回true,否则返回false
     */
    public boolean hasTwoRunningModel();

    /**
     * 是否可以释放资源:
     * @return 两个Model 都不在Running 返回true,否则返回false
     */
    public boolean needFlush();
}
