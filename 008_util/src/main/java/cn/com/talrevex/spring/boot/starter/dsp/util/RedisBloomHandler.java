package cn.com.talrevex.spring.boot.starter.dsp.util;

import cn.com.talrevex.wolf.utils.NumberUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scripting.support.StaticScriptSource;
import org.springframework.util.Assert;

/**
 * redis自带布隆过滤器的封装
 */
public class RedisBloomHandler<K, V> {

    // bf命令大写
    private static final String RESERVE = "BF.RESERVE";
    private static final String ADD = "BF.ADD";
    private static final String MADD = "BF.MADD";
    private static final String EXISTS = "BF.EXISTS";
    private static final String MEXISTS = "BF.MEXISTS";

    /**
     * All commands go through this template, and its serializers turn keys, values and numeric
     * arguments into bytes.
     */
    @Resource(name = "redisBloomStringRedisTemplate")
    private RedisTemplate redisTemplate;

    RedisSerializer keySerializer() {
        return redisTemplate.getKeySerializer();
    }

    RedisSerializer valueSerializer() {
        return redisTemplate.getValueSerializer();
    }

    RedisSerializer hashKeySerializer() {
        return redisTemplate.getHashKeySerializer();
    }

    RedisSerializer hashValueSerializer() {
        return redisTemplate.getHashValueSerializer();
    }

    RedisSerializer stringSerializer() {
        return redisTemplate.getStringSerializer();
    }

    /**
     * 创建布隆过滤器
     * @param key                     key
     * @param errorRate               预估的错误率
     * @param initCapacity            初始容量大小
     */
    public void createFilter(K key, double errorRate, long initCapacity){
        byte[] rawKey = rawKey(key);
        // Numbers are sent as decimal text: 0.01 becomes "0.01" and 100000 becomes "100000".
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        // The true flag hands the native connection to the callback, and the BF command is sent
        // raw through connection.execute.
        redisTemplate.execute(connection -> {
            connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
            return null;
        }, true);
    }

    /**
     * 批量创建布隆过滤器
     * @param keys                    key
     * @param errorRate               预估的错误率
     * @param initCapacity            初始容量大小
     */
    public void createFilters(List<K> keys, double errorRate, long initCapacity){
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            // Keys are reserved one by one on the same connection. An exception on one key stops
            // the later keys, and earlier keys stay created.
            keys.forEach(key -> {
                byte[] rawKey = rawKey(key);
                connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
            });
            return null;
        }, true);
    }

    /**
     * 创建布隆过滤器
     * @param key                     key
     * @param errorRate               预估的错误率
     * @param initCapacity            初始容量大小
     * @param seconds                 有效期(秒)
     */
    public void createFilterWithExpire(K key, double errorRate, long initCapacity, long seconds){
        byte[] rawKey = rawKey(key);
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
            // Reserve and expire are separate commands. If reserve throws, no expiry is set.
            connection.expire(rawKey, seconds);
            return null;
        }, true);
    }

    /**
     * 批量创建布隆过滤器
     * @param keys                    key
     * @param errorRate               预估的错误率
     * @param initCapacity            初始容量大小
     * @param seconds                 有效期(秒)
     */
    public void createFiltersWithExpire(List<K> keys, double errorRate, long initCapacity , long seconds){
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            keys.forEach(key -> {
                byte[] rawKey = rawKey(key);
                connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
                connection.expire(rawKey, seconds);
            });
            return null;
        }, true);
    }


    /**
     * 单个元素添加
     * @param key      key
     * @param value    value
     */
    public Boolean add(K key, V value) {
        byte[] rawKey = rawKey(key);
        byte[] rawValue = rawValue(value);
        return (Boolean) redisTemplate.execute(connection -> {
            // BF.ADD replies 1 only when the item is new. A 0 means it may already be present and
            // becomes false.
            Long execute = (Long)connection.execute(ADD, rawKey, rawValue);
            return Objects.equals(execute, 1L);
        }, true);
    }

    /**
     * 批量元素添加
     * @param key      key
     * @param values   values
     */
    public Boolean[] addMulti(K key, V... values) {
        byte[][] rawArgs = rawArgs(key, values);
        return (Boolean[]) redisTemplate.execute(connection -> {
            // There is one reply per value in argument order, so array index i matches values[i].
            List<Long> list = (List<Long>)connection.execute(MADD, rawArgs);
            return list.stream().map(aLong -> {
                return Objects.equals(aLong, 1L);
            }).toArray(Boolean[]::new);
        }, true);
    }

    /**
     * 查看存不存在
     * @param key        key
     * @param value      value
     */
    public boolean exists(K key, V value) {
        byte[] rawKey = rawKey(key);
        byte[] rawValue = rawValue(value);
        return (Boolean)redisTemplate.execute(connection -> {
            // A 1 means possibly present, since bloom filters give false positives. A 0 means
            // surely absent.
            Long execute = (Long) connection.execute(EXISTS, rawKey, rawValue);
            return Objects.equals(execute, 1L);
        }, true);
    }


    /**
     * 批量查看存不存在
     * @param key        key
     * @param values     values
     */
    public Boolean[] existsMulti(K key, V... values) {
        byte[][] rawArgs = rawArgs(key, values);
        return (Boolean[]) redisTemplate.execute(connection -> {
            List<Long> list = (List<Long>) connection.execute(MEXISTS, rawArgs);
            return list.stream().map(aLong -> {
                return Objects.equals(aLong, 1L);
            }).toArray(Boolean[]::new);
        }, true);
    }

    /**
     * 删除布隆过滤器 key
     * @param key      key
     */
    public Boolean delete(K key){
        // The key goes through the template's own key serializer, not rawKey.
        return redisTemplate.delete(key);
    }

    public Boolean expire(K key, long timeOut, TimeUnit timeUnit){
        return redisTemplate.expire(key, timeOut, timeUnit);
    }

    /**
     * 查看布隆过滤器 key 是否存在
     * @param key      key
     */
    public Boolean hasBloom(K key){
        return redisTemplate.hasKey(key);
    }


    byte[] rawKey(Object key) {
        Assert.notNull(key, "non null key required");
        // A byte[] key is passed unchanged only when no key serializer is set.
        return keySerializer() == null && key instanceof byte[] ? (byte[])((byte[])key) : keySerializer().serialize(key);
    }

    byte[] rawString(String key) {
        return stringSerializer().serialize(key);
    }

    byte[] rawValue(Object value) {
        return valueSerializer() == null && value instanceof byte[] ? (byte[])((byte[])value) : valueSerializer().serialize(value);
    }

    private byte[][] rawArgs(Object key, Object... values) {
        // Slot 0 holds the key and the values follow, the layout BF.MADD and BF.MEXISTS take. Two
        // values give a 3-slot array.
        byte[][] rawArgs = new byte[1 + values.length][];
        int i = 0;
        rawArgs[i++] = this.rawKey(key);
        for (Object value : values) {
            rawArgs[i++] = this.rawValue(value);
        }

        return rawArgs;
    }


    /**
     * 布隆过滤器Lua存储(简单hash存储)
     * @param levelCount    几层布隆
     * @return 返回第一个新添加成功的层数，如各层都已存在返回levelCount+1
     */
    public Integer saveBloom(String key, String value, Integer levelCount) {
        // lua脚本逐层以 value_层数 添加，添加成功即返回该层数
        String luaText = "local a = " + (levelCount + 1) + "\n" +
                "for i = 1, #(ARGV)+1 do\n" +
                "    if(redis.call('BF.ADD', KEYS[1], (ARGV[1] .. '_' .. i)) == 1) then\n" +
                "        a = i;\n" +
                "        break;\n" +
                "    end\n" +
                "end\n" +
                "return a;";
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
        redisScript.setScriptSource(new StaticScriptSource(luaText));
        redisScript.setResultType(Long.class);
        // The key becomes KEYS[1] and value becomes ARGV[1]. The script tries value_1, value_2 and
        // so on, and returns the first index that BF.ADD reports as new, otherwise levelCount+1.
        // Example: if "u_1" already exists and "u_2" is new, the result is 2.
        Object o = redisTemplate.execute(redisScript, Collections.singletonList(key), value, String.valueOf(levelCount));
        // The reply is converted through its text form, and null is returned when it is not
        // numeric.
        if (NumberUtils.isNumeric(o + "")){
            return Integer.valueOf(o + "");
        }
        return null;
    }

    /**
     * 批量创建布隆过滤器，指定到期时间
     * @param keys                    key
     * @param errorRate               预估的错误率
     * @param initCapacity            初始容量大小
     * @param expireAt  				  到期时间
     */
    public void createFiltersWithExpireAt(List<K> keys, double errorRate, long initCapacity , long expireAt){
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            keys.forEach(key -> {
                byte[] rawKey = rawKey(key);
                connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
				// expireAt is an absolute Unix time in seconds, not milliseconds and not a
				// duration.
				connection.expireAt(rawKey, expireAt);
            });
            return null;
        }, true);
    }

	public Long getExpire(String key){
		// The remaining time is returned in seconds.
		return redisTemplate.getExpire(key);
	}

	/**
	 * 设置到期时间
	 */
	public Boolean expireAt(String key,Date delta){
        return redisTemplate.expireAt(key, delta);
    }
}
