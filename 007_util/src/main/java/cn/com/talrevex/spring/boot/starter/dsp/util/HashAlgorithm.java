package cn.com.talrevex.spring.boot.starter.dsp.util;

/**
 * hash 算法
 */
public class HashAlgorithm {

    /**
     * DEK hash (Knuth), masked to a non-negative int.
     */
    public static int dekHash(String str) {
        int hash = str.length();
        for (int i = 0; i < str.length(); i++) {
            hash = ((hash << 5) ^ (hash >> 27)) ^ str.charAt(i);
        }
        return hash & 0x7FFFFFFF;
    }
}
