/*
 * Holds one process-wide strategy code, defaulting to the smooth strategy's code 2; @Data adds no
 * accessors for this static field.
 */
package cn.com.talrevex.spring.boot.starter.model.config;

import cn.com.talrevex.spring.boot.starter.model.enums.ChooseTFModelStrategyEnum;
import lombok.Data;

@Data
public class TFModelConfiguration {

    /**
     * 分流策略
     */
    public static Integer strategy= ChooseTFModelStrategyEnum.SMOOTH_STRATEGY.getStrategy();
}
