/*
 * Builds Redis key names of the form prefix_order{hashTag}, or only the order{hashTag} suffix,
 * from the constants of RedisBalance8KeyEnum. Each lookup first reduces the input to an int. That
 * int is the DEK hash of the input's MD5 hex, the code of its first digit, or the code of its
 * first character. It then takes that int modulo the number of constants and builds the text from
 * the constant whose order equals the remainder.
 */
package cn.com.talrevex.spring.boot.starter.dsp.util;

import cn.com.talrevex.spring.boot.starter.dsp.enums.RedisBalance8KeyEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * redis key均衡存储规则
 */
public class RedisBalanceKeyUtil {

    /**
     * Redis Cluster hashes only the text between the braces of a key, so keys that share a hashTag
     * land in one slot whatever prefix they carry.
     */
    private static final String START = "{";

    private static final String END = "}";

    /**
     * 创建公用存储规则
     */
    public static List<String> createRedisBalance8key(String prefix) {
        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        List<String> list = new ArrayList<>(values.length);
        for (RedisBalance8KeyEnum keyEnum : values) {
            // One key per constant, in the order values() returns them; e.g. prefix "bid", order 3
            // and tag t give "bid_3{t}".
            String redisKey = StringUtils.join(prefix, "_", keyEnum.order, START, keyEnum.hashTag, END);
            list.add(redisKey);
        }
        return list;
    }

    /**
     * 根据目标字符串的hash获取key
     */
    public static String getRedisBalance8key(String prefix, String targetStr) {
        String hashStr = DigestUtils.md5Hex(targetStr);
        int targetHashValue = HashAlgorithm.dekHash(hashStr);

        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        // Java's remainder keeps the sign of the hash value, so it lies between -(length-1) and
        // length-1 before being matched against each order.
        int mold = targetHashValue % values.length;
        for (RedisBalance8KeyEnum keyEnum : values) {
            if (Objects.equals(keyEnum.order, mold)) {
                return StringUtils.join(prefix, "_", keyEnum.order, START, keyEnum.hashTag, END);
            }
        }
        // Reached only when no constant's order equals the remainder.
        return null;
    }
    /**
     * 根据key获取Hash后缀
     */
    public static String getRedisBalance8keySuffix(String targetStr) {
        String hashStr = DigestUtils.md5Hex(targetStr);
        int targetHashValue = HashAlgorithm.dekHash(hashStr);

        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        int mold = targetHashValue % values.length;
        for (RedisBalance8KeyEnum keyEnum : values) {
            if (Objects.equals(keyEnum.order, mold)) {
                return StringUtils.join(keyEnum.order, START, keyEnum.hashTag, END);
            }
        }
        return null;
    }

    /**
     * 根据字符串首位数字取模分片
     */
    public static String getRedisKeyByFirstNumMold(String prefix, String targetStr) {
        int charCode = 0;
        for (int i = 0; i < targetStr.length(); i++) {
            char c = targetStr.charAt(i);
            if (c >= '0' && c <= '9') {
                // Keeps the character code, not the digit's value: in "ab37" the '3' gives 51, and
                // 51 % length picks the order. A string with no digit, or an empty one, leaves 0
                // and so maps to order 0.
                charCode = c;
                break;
            }
        }

        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        int mold = charCode % values.length;
        for (RedisBalance8KeyEnum keyEnum : values) {
            if (Objects.equals(keyEnum.order, mold)) {
                return StringUtils.join(prefix, "_", keyEnum.order, START, keyEnum.hashTag, END);
            }
        }
        return null;
    }

    /**
     * 根据字符串首位数字获取key后缀
     */
    public static String getRedisSuffixByFirstNumMold(String targetStr) {
        int charCode = 0;
        for (int i = 0; i < targetStr.length(); i++) {
            char c = targetStr.charAt(i);
            if (c >= '0' && c <= '9') {
                charCode = c;
                break;
            }

        }
        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        int mold = charCode % values.length;
        for (RedisBalance8KeyEnum keyEnum : values) {
            if (Objects.equals(keyEnum.order, mold)) {
                return StringUtils.join(keyEnum.order, START, keyEnum.hashTag, END);
            }
        }
        return null;
    }
    /**
     * 根据字符串首位字符获取key后缀
     */
    public static String getRedisSuffixByFirstCharacterMold(String targetStr) {
        // An empty string throws StringIndexOutOfBoundsException here; otherwise e.g. "a" has code
        // 97, and 97 % length picks the order.
        int charCode = targetStr.charAt(0);
        RedisBalance8KeyEnum[] values = RedisBalance8KeyEnum.values();
        int mold = charCode % values.length;
        for (RedisBalance8KeyEnum keyEnum : values) {
            if (Objects.equals(keyEnum.order, mold)) {
                return StringUtils.join(keyEnum.order, START, keyEnum.hashTag, END);
            }
        }
        return null;
    }
}
