package cn.com.talrevex.spring.boot.starter.dsp.model.service;

import cn.com.talrevex.nezha.alg.model.tf.LocalTFModelV2;

/**
 * 模型代理类
 */
public interface AlgoTFModelProxy {

    /**
     * 获取当前模型, 选择时按照配置的策略进行
     * @return 当前模型实例
     */
    LocalTFModelV2 chooseTFModel();

    /**
     * 关闭模型
     */
    void closeTFModel();

    /**
     * 更新模型, 仅在有且仅有一个模型运行时加载新版本
     * @return true 已加载新版本
     */
    boolean updateTFModel();

    /**
     * 是否存在两个运行中的模型
     * @return true 有两个运行中的模型
     */
    boolean hasTwoRunningModel();

    /**
     * 判断当前对象是否停止了, 可以从代理类中进行移除
     * @return true 移除
     */
    boolean needFlush();


}
