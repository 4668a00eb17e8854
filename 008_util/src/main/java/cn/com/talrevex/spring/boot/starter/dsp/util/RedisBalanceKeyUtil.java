package cn.com.talrevex.spring.boot.starter.dsp.util;

import cn.com.talrevex.spring.boot.starter.dsp.enums.RedisBalance8KeyEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * redis平均分成8份后拼接的key工具类
 */
public class RedisBalanceKeyUtil {
    private static final String START = "{";
    private static final String END = "}";


    /**
     * 获取redis 八份存储key
     */
    public static List<String> createRedisBalance8key(String prefix){
        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        List<String> list = new ArrayList<>(values.length);
        for (RedisBalance8KeyEnum value : values) {
            String key = value.hashTag;
            // Only the part inside braces is the Redis Cluster hash tag, so every key built from
            // one enum entry lands in the same slot.
            String redisKey = StringUtils.join(prefix,"_", value.order, START, key, END);
            list.add(redisKey);
        }
        return list;
    }

    /**
     * 通过key字符串 计算最终的key存储
     * @param targetStr key标记字符串
     */
    public static String getRedisBalance8key(String prefix,String targetStr){
        // The same targetStr always maps to the same key; MD5 first spreads similar strings before
        // the int hash.
        String hashStr = DigestUtils.md5Hex(targetStr);
        int targetHashValue = HashAlgorithm.dekHash(hashStr);
        //八份的标识:0-7
        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        // Java's % keeps the sign of the hash, so a negative hash gives a negative remainder, and
        // null is returned when no enum order equals it.
        int mold = targetHashValue % values.length;
        for (RedisBalance8KeyEnum keyEnum : values) {
            if (Objects.equals(keyEnum.order,mold)){
                String key = keyEnum.hashTag;
                return StringUtils.join(prefix,"_",keyEnum.order, START, key, END);
            }
        }
        return null;
    }
}
