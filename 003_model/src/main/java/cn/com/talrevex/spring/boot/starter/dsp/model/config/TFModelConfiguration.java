/*
 * Holds the process-wide model selection strategy code in a mutable static field, defaulting to
 * code 2 (ChooseTFModelStrategyEnum.B).
 */
package cn.com.talrevex.spring.boot.starter.dsp.model.config;

import cn.com.talrevex.spring.boot.starter.dsp.model.enums.ChooseTFModelStrategyEnum;
import lombok.Data;

@Data
public class TFModelConfiguration {

    /**
     * 模型选择策略, 取值见 ChooseTFModelStrategyEnum
     */
    public static Integer strategy = ChooseTFModelStrategyEnum.B.getStrategy();


}
