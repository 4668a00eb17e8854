package cn.com.talrevex.spring.boot.starter.dsp.enums;

/**
 * redis key 均分为8份: 每份的序号和 hash tag
 */
public enum RedisBalance8KeyEnum {

    KEY_0(0, "a"),
    KEY_1(1, "b"),
    KEY_2(2, "c"),
    KEY_3(3, "d"),
    KEY_4(4, "e"),
    KEY_5(5, "f"),
    KEY_6(6, "g"),
    KEY_7(7, "h");

    /**
     * 序号 0-7
     */
    public final Integer order;

    /**
     * 集群 hash tag, 拼在 {} 中决定 key 所在的 slot
     */
    public final String hashTag;

    RedisBalance8KeyEnum(Integer order, String hashTag) {
        this.order = order;
        this.hashTag = hashTag;
    }
}
