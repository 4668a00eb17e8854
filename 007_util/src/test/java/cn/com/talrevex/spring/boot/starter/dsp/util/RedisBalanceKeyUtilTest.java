/*
 * Pins down the key shapes of RedisBalanceKeyUtil: eight keys of the form prefix_N{tag} with tags
 * a to h, each target string mapping to one key every time, and shard choice by the first digit or
 * first character.
 */
package cn.com.talrevex.spring.boot.starter.dsp.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RedisBalanceKeyUtilTest {

    @Test
    void eightKeysAndEachStringStaysOnOneOfThem() {
        List<String> keys = RedisBalanceKeyUtil.createRedisBalance8key("p");
        assertEquals(Arrays.asList("p_0{a}", "p_1{b}", "p_2{c}", "p_3{d}", "p_4{e}", "p_5{f}", "p_6{g}", "p_7{h}"), keys);
        // 200 targets are enough to reach all eight keys; each key must match a repeat call and
        // the prefix plus the suffix method.
        Set<String> used = IntStream.range(0, 200).mapToObj(i -> {
            String target = "user-" + i;
            String key = RedisBalanceKeyUtil.getRedisBalance8key("p", target);
            assertEquals(key, RedisBalanceKeyUtil.getRedisBalance8key("p", target));
            assertEquals(key, "p_" + RedisBalanceKeyUtil.getRedisBalance8keySuffix(target));
            return key;
        }).collect(Collectors.toSet());
        assertEquals(keys.size(), used.size());
        assertEquals(true, keys.containsAll(used));
    }

    @Test
    void firstDigitOrCharacterPicksItsShard() {
        // The first digit in ab7c9 is 7, which selects p_7{h}.
        assertEquals("p_7{h}", RedisBalanceKeyUtil.getRedisKeyByFirstNumMold("p", "ab7c9"));
        // x9 is expected on shard 1, which matches 9 % 8 = 1.
        assertEquals("1{b}", RedisBalanceKeyUtil.getRedisSuffixByFirstNumMold("x9"));
        // A string with no digit falls to shard 0.
        assertEquals("p_0{a}", RedisBalanceKeyUtil.getRedisKeyByFirstNumMold("p", "no digits"));
        assertEquals("1{b}", RedisBalanceKeyUtil.getRedisSuffixByFirstCharacterMold("abc"));
    }
}
