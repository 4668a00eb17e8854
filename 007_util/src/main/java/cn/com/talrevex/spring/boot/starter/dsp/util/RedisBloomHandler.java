/*
 * Wraps RedisBloom filter commands over a RedisTemplate injected by bean name. Keys, values and
 * numeric options become bytes through that template's serializers and are sent from a callback on
 * one connection. BF.RESERVE goes through the connection's generic execute and its reply is
 * dropped. Commands whose reply is read pass through the static execute, which needs a Lettuce
 * connection underneath. The Lua methods treat one filter as numbered levels by appending _1, _2,
 * … to a value, so saveBloom and checkBloomTimes together count repeated saves. Overloads that
 * take a RedisTemplate run on that template, but any raw bytes they build still come from the
 * injected one.
 */
package cn.com.talrevex.spring.boot.starter.dsp.util;

import cn.com.talrevex.wolf.utils.NumberUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.output.ArrayOutput;
import io.lettuce.core.output.CommandOutput;
import io.lettuce.core.output.IntegerOutput;
import org.springframework.data.redis.connection.DecoratedRedisConnection;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.lettuce.LettuceConnection;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.scripting.support.StaticScriptSource;
import org.springframework.util.Assert;

/**
 * 基于redis 布隆过滤器
 */
public class RedisBloomHandler<K, V> {

    /**
     * Command names of the RedisBloom module; MADD and MEXISTS also decide, in execute, that an
     * array reply is expected.
     */
    private static final String RESERVE = "BF.RESERVE";
    private static final String ADD = "BF.ADD";
    private static final String MADD = "BF.MADD";
    private static final String EXISTS = "BF.EXISTS";
    private static final String MEXISTS = "BF.MEXISTS";

    /**
     * Used by every method without a template parameter and, through the serializer accessors, for
     * all byte conversion in this class.
     */
    @Resource(name = "redisBloomStringRedisTemplate")
    private RedisTemplate redisTemplate;

    /**
     * Read from the template at each call rather than cached, so whatever serializers the template
     * holds at call time apply.
     */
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
     *
     * @param key           key
     * @param errorRate     误判率
     * @param initCapacity  初始容量
     */
    public void createFilter(K key, double errorRate, long initCapacity) {
        byte[] rawKey = rawKey(key);
        // Options go as text from String.valueOf: 0.01 becomes "0.01" and 100000 becomes "100000",
        // but a rate below 0.001 such as 0.0001 becomes "1.0E-4".
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        // The true flag exposes the native connection to the callback; the BF.RESERVE reply is not
        // returned, so the caller gets nothing back.
        redisTemplate.execute(connection -> {
            connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
            return null;
        }, true);
    }

    /**
     * 创建布隆过滤器
     *
     * @param keys          key
     * @param errorRate     误判率
     * @param initCapacity  初始容量
     */
    public void createFilters(List<K> keys, double errorRate, long initCapacity) {
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            // All reservations run on one connection in list order; an exception on one key
            // propagates out of forEach and the keys after it are not reserved.
            keys.forEach(key -> {
                byte[] rawKey = rawKey(key);
                connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
            });
            return null;
        }, true);
    }

    /**
     * 创建布隆过滤器并设置过期时间
     *
     * @param key           key
     * @param errorRate     误判率
     * @param initCapacity  初始容量
     */
    public void createFilterWithExpire(K key, double errorRate, long initCapacity, long seconds) {
        byte[] rawKey = rawKey(key);
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
            // EXPIRE must follow BF.RESERVE, because Redis sets no timeout on a key that does not
            // exist yet.
            connection.expire(rawKey, seconds);
            return null;
        }, true);
    }

    /**
     * 创建布隆过滤器并设置过期时间
     *
     * @param keys          key
     * @param errorRate     误判率
     * @param initCapacity  初始容量
     */
    public void createFiltersWithExpire(List<K> keys, double errorRate, long initCapacity, long seconds) {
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
     * 使用所述过滤器,返回1（添加成功）,0(添加失败)
     *
     * @param key   key
     * @param value value
     * @return 是否添加成功
     */
    public Boolean add(K key, V value) {
        byte[] rawKey = rawKey(key);
        byte[] rawValue = rawValue(value);
        return (Boolean) redisTemplate.execute(connection -> {
            // BF.ADD answers 1 when the item was newly added and 0 when it may already be present;
            // any other reply, null included, becomes false.
            Long l = (Long) execute(connection, ADD, rawKey, rawValue);
            return Objects.equals(l, 1L);
        }, true);
    }

    /**
     * 使用所述过滤器,返回1（添加成功）,0(添加失败)
     *
     * @param key   key
     * @param value value
     * @return 是否添加成功
     */
    public Boolean addString(String key, String value) {
        // Both key and value use the string serializer here, not the template's key and value
        // serializers.
        byte[] rawKey = rawString(key);
        byte[] rawValue = rawString(value);
        return (Boolean) redisTemplate.execute(connection -> {
            Long l = (Long) execute(connection, ADD, rawKey, rawValue);
            return Objects.equals(l, 1L);
        }, true);
    }

    /**
     * 使用所述过滤器,返回1（添加成功）,0(添加失败)
     * @param redisTemplate redisTemplate
     * @param key   key
     * @param value value
     * @return 是否添加成功
     */
    public Boolean addString(RedisTemplate redisTemplate, String key, String value) {
        byte[] rawKey = rawString(key);
        byte[] rawValue = rawString(value);
        // The command runs on the given template's connection, while the bytes above come from the
        // injected template's string serializer.
        return (Boolean) redisTemplate.execute(connection -> {
            Long l = (Long) execute(connection, ADD, rawKey, rawValue);
            return Objects.equals(l, 1L);
        }, true);
    }

    /**
     * 使用所述过滤器,返回1（添加成功）,0(添加失败)
     *
     * @param key    key
     * @param values values
     * @return 是否添加成功
     */
    public Boolean[] addMulti(K key, V... values) {
        // Key first, then the values, which is the argument order BF.MADD takes.
        byte[][] rawArgs = rawArgs(key, values);
        return (Boolean[]) redisTemplate.execute(connection -> {
            List<Long> ls = (List<Long>) execute(connection, MADD, rawArgs);
            // One Boolean per value, in the order the values were passed.
            return ls.stream().map(l -> Objects.equals(l, 1L)).toArray(Boolean[]::new);
        }, true);
    }


    /**
     * 检查key，放回0不存在，1存在
     *
     * @param key    key
     * @param value  value
     * @return        是否存在
     */
    public boolean exists(K key, V value) {
        byte[] rawKey = rawKey(key);
        byte[] rawValue = rawValue(value);
        return (Boolean) redisTemplate.execute(
                connection -> {
                    // BF.EXISTS answers 0 only for an item that is surely absent; 1 means it may
                    // be present, within the filter's error rate.
                    Long l = (Long) execute(connection, EXISTS, rawKey, rawValue);
                    return Objects.equals(l, 1L);
                }, true
        );
    }

    /**
     * 检查key，放回0不存在，1存在
     * @param redisTemplate redisTemplate
     * @param key    key
     * @param value  value
     * @return 是否存在
     */
    public boolean exists(RedisTemplate redisTemplate, K key, V value) {
        byte[] rawKey = rawKey(key);
        byte[] rawValue = rawValue(value);
        // Runs on the passed template but serializes key and value with the injected one.
        return (Boolean) redisTemplate.execute(
                connection -> {
                    Long l = (Long) execute(connection, EXISTS, rawKey, rawValue);
                    return Objects.equals(l, 1L);
                }, true
        );
    }

    /**
     * 检查key，放回0不存在，1存在
     *
     * @param key    key
     * @param value  value
     * @return        是否存在
     */
    public boolean existsString(String key, String value) {
        byte[] rawKey = rawString(key);
        byte[] rawValue = rawString(value);
        return (Boolean) redisTemplate.execute(
                connection -> {
                    Long l = (Long) execute(connection, EXISTS, rawKey, rawValue);
                    return Objects.equals(l, 1L);
                }, true
        );
    }

    /**
     * 检查key，放回0不存在，1存在
     * @param redisTemplate redisTemplate
     * @param key    key
     * @param value  value
     * @return 是否存在
     */
    public boolean existsString(RedisTemplate redisTemplate, String key, String value) {
        byte[] rawKey = rawString(key);
        byte[] rawValue = rawString(value);
        return (Boolean) redisTemplate.execute(
                connection -> {
                    Long l = (Long) execute(connection, EXISTS, rawKey, rawValue);
                    return Objects.equals(l, 1L);
                }, true
        );
    }


    /**
     * 检查key，放回0不存在，1存在
     *
     * @param key    key
     * @param values values
     * @return        是否存在
     */
    public Boolean[] existsMulti(K key, V... values) {
        byte[][] rawArgs = rawArgs(key, values);
        return (Boolean[]) redisTemplate.execute(connection -> {
            List<Long> ls = (List<Long>) execute(connection, MEXISTS, rawArgs);
            // One flag per value, in argument order.
            return ls.stream().map(l -> Objects.equals(l, 1L)).toArray(Boolean[]::new);
        }, true);
    }

    /**
     * 删除key
     *
     * @param key key
     * @return 成功失败
     */
    public Boolean delete(K key) {
        // A plain key command on the template, which serializes the key itself; it works on any
        // key, not only on filters.
        return redisTemplate.delete(key);
    }

    /**
     * 设置过期时间
     *
     * @param timeOut  过期时间
     * @param timeUnit 时间类型
     * @return 成功失败
     */
    public Boolean expire(K key, long timeOut, TimeUnit timeUnit) {
        return redisTemplate.expire(key, timeOut, timeUnit);
    }

    /**
     * 判断是否又该布隆
     *
     * @param key 判断的key
     * @return 成功失败
     */
    public Boolean hasBloom(K key) {
        // True for any existing key, whatever its type.
        return redisTemplate.hasKey(key);
    }

    /**
     * 判断是否又该布隆
     *
     * @param key 判断的key
     * @param redisTemplate redisTemplate
     * @return 成功失败
     */
    public Boolean hasBloom(RedisTemplate redisTemplate, K key) {
        return redisTemplate.hasKey(key);
    }

    byte[] rawKey(Object key) {
        // A null key fails here with IllegalArgumentException before any command is sent.
        Assert.notNull(key, "non null key required");
        // A byte array passes through untouched only when the template has no key serializer;
        // otherwise it is serialized like any other object.
        return keySerializer() == null && key instanceof byte[] ? (byte[]) key : keySerializer().serialize(key);
    }

    byte[] rawString(String key) {
        return stringSerializer().serialize(key);
    }

    byte[] rawValue(Object value) {
        // Same rule as rawKey, but without the null check, so a null value reaches the value
        // serializer.
        return valueSerializer() == null && value instanceof byte[] ? (byte[]) value : valueSerializer().serialize(value);
    }

    /**
     * Lettuce reads the reply of a command it does not know as bytes, so the BF commands that
     * answer an integer, or an array of them, go out with an output of that kind.
     */
    private static Object execute(RedisConnection connection, String command, byte[]... args) {
        // Unwraps a decorated connection so that the cast to LettuceConnection below applies; a
        // connection from another driver fails that cast with ClassCastException.
        RedisConnection lettuceConnection = connection instanceof DecoratedRedisConnection
                ? ((DecoratedRedisConnection) connection).getDelegate() : connection;
        // The callers in this class send ADD, EXISTS, MADD and MEXISTS here. Only MADD and MEXISTS
        // are read as arrays; ADD and EXISTS are read as one integer.
        CommandOutput<byte[], byte[], ?> output = MADD.equals(command) || MEXISTS.equals(command)
                ? new ArrayOutput<>(ByteArrayCodec.INSTANCE) : new IntegerOutput<>(ByteArrayCodec.INSTANCE);
        return ((LettuceConnection) lettuceConnection).execute(command, output, args);
    }

    private byte[][] rawArgs(Object key, Object... values) {
        // Slot 0 holds the key, then one slot per value: key k with values a and b gives three
        // entries, the serialized k, a and b.
        byte[][] rawArgs = new byte[1 + values.length][];
        int i = 0;
        rawArgs[i++] = rawKey(key);
        for (Object value : values) {
            rawArgs[i++] = rawValue(value);
        }
        return rawArgs;
    }

    /**
     * 落库布隆过滤器
     */
    public Integer saveBloom(String key, String value, Integer levelCount){
        // Tries value_1, value_2, … up to levelCount and stops at the first level that BF.ADD
        // reports as new, returning that level. When every level is already present it returns
        // levelCount. E.g. with levelCount 3, u_1 present and u_2 new give 2; 3 results both when
        // only u_3 was new and when none was.
        StringBuilder luaBuilder = new StringBuilder();
        // levelCount is written into the script text, so each distinct levelCount yields a
        // different script.
        luaBuilder.append("local a = ").append(levelCount).append("\n");
        luaBuilder.append("for i = 1, (ARGV[2]) do\n");
        luaBuilder.append("    if(redis.call('BF.ADD', KEYS[1], (ARGV[1] .. '_' .. i)) == 1) then\n");
        luaBuilder.append("        a = i;\n");
        luaBuilder.append("        break;\n");
        luaBuilder.append("    end\n");
        luaBuilder.append("end\n");
        luaBuilder.append("return a;");
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
        redisScript.setScriptSource(new StaticScriptSource(luaBuilder.toString()));
        redisScript.setResultType(Long.class);
        // KEYS[1] is the filter key, ARGV[1] the value and ARGV[2] the levelCount text; arguments
        // pass through the template's value serializer, and the integer reply comes back as Long.
        Object result = this.redisTemplate.execute(redisScript, Collections.singletonList(key),value , String.valueOf(levelCount));
        // The reply is turned into text and parsed as Integer only when NumberUtils.isNumeric
        // accepts it; otherwise the method returns null.
        if (NumberUtils.isNumeric(result + "")) {
            return Integer.valueOf(result + "");
        }
        return null;
    }

    /**
     * lua 校验布隆过滤器中的值
     * @param levelCount    key的层级
     * @param value         校验的值
     * @param key           布隆key
     * @return Integer
     */
    public Integer checkBloomTimes(String key, String value, Integer levelCount){
        StringBuilder luaBuilder = new StringBuilder();
        // Checks value_1 … value_levelCount in order and returns the first level that BF.EXISTS
        // reports absent, or levelCount + 1 if all are present. E.g. after two saveBloom calls on
        // a fresh filter have added u_1 and u_2, a check with levelCount 3 returns 3, one more
        // than the number of saves.
        luaBuilder.append("local a = ").append(levelCount + 1).append("\n");
        // The loop bound is fixed in the script text rather than read from ARGV.
        luaBuilder.append("for i = 1,").append(levelCount).append(",1").append(" do\n");
        luaBuilder.append("    if(redis.call('BF.EXISTS', KEYS[1], (ARGV[1] .. '_' .. i)) == 0) then\n");
        luaBuilder.append("        a = i;\n");
        luaBuilder.append("        break;\n");
        luaBuilder.append("    end\n");
        luaBuilder.append("end\n");
        luaBuilder.append("return a;");
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
        redisScript.setScriptSource(new StaticScriptSource(luaBuilder.toString()));
        redisScript.setResultType(Long.class);
        Object result = this.redisTemplate.execute(redisScript, Collections.singletonList(key), value , String.valueOf(levelCount));
        if (NumberUtils.isNumeric(result + "")) {
            return Integer.valueOf(result + "");
        }
        return null;
    }

    /**
     * lua 向布隆过滤器添加值
     * @param value         添加的值
     * @param key           布隆key
     * @return Integer
     */
    public Integer luaAdd(String key, String value){
        // Yields 1 when BF.ADD reports the value as new and 0 otherwise, as an integer reply that
        // Spring reads as Long.
        String luaStr = "if (redis.call('BF.ADD',KEYS[1],ARGV[1]))==1 then return 1 else return 0 end";
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
        redisScript.setScriptSource(new StaticScriptSource(luaStr));
        redisScript.setResultType(Long.class);
        Object result = this.redisTemplate.execute(redisScript, Collections.singletonList(key), value);
        if (NumberUtils.isNumeric(result + "")) {
            return Integer.valueOf(result + "");
        }
        return null;
    }

    /**
     * 执行lua脚本
     * @param redisTemplate redisTemplate
     * @param luaText 脚本文本
     * @return Object
     */
    public Object execute(RedisTemplate redisTemplate, String luaText, String key, String value) {
        // The script receives key as KEYS[1] and value as ARGV[1]; with result type Long, its
        // reply is read as an integer.
        DefaultRedisScript<Long> redisScript = new DefaultRedisScript<>();
        redisScript.setScriptSource(new StaticScriptSource(luaText));
        redisScript.setResultType(Long.class);
        return redisTemplate.execute(redisScript, Collections.singletonList(key), value);
    }

    /**
     * 创建布隆过滤器并设置过期时间
     *
     * @param keys          key
     * @param errorRate     误判率
     * @param initCapacity  初始容量
     */
    public void createFiltersWithExpireAt(List<K> keys, double errorRate, long initCapacity, long expireAt) {
        // expireAt is a Unix time in seconds, applied to each key right after its reservation.
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        redisTemplate.execute(connection -> {
            keys.forEach(key -> {
                byte[] rawKey = rawKey(key);
                connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
                connection.expireAt(rawKey, expireAt);
            });
            return null;
        }, true);
    }

    /**
     * 创建布隆过滤器并设置过期时间
     *
     * @param keys          key
     * @param errorRate     误判率
     * @param initCapacity  初始容量
     * @param redisTemplate redisTemplate
     */
    public void createFiltersWithExpireAt(RedisTemplate redisTemplate, List<K> keys, double errorRate, long initCapacity, long expireAt) {
        byte[] rawErrorRate = rawString(String.valueOf(errorRate));
        byte[] rawInitCapacity = rawString(String.valueOf(initCapacity));
        // Runs on the passed template; the raw bytes still come from the injected template's
        // serializers.
        redisTemplate.execute(connection -> {
            keys.forEach(key -> {
                byte[] rawKey = rawKey(key);
                connection.execute(RESERVE, rawKey, rawErrorRate, rawInitCapacity);
                connection.expireAt(rawKey, expireAt);
            });
            return null;
        }, true);
    }

    /**
     * 获取过期时间
     * @return Long
     */
    public Long getExpire(String key) {
        // Remaining time to live in seconds; Redis reports -2 for a missing key and -1 for a key
        // without timeout.
        return redisTemplate.getExpire(key);
    }
    /**
     * 获取过期时间
     * @param redisTemplate redisTemplate
     * @return Long
     */
    public Long getExpire(RedisTemplate redisTemplate, String key) {
        return redisTemplate.getExpire(key);
    }
    /**
     * 设置过期时间
     * @param date 日期
     * @return Boolean
     */
    public Boolean expireAt(String key, Date date) {
        // The Date is sent as an absolute expiry; a date already past makes Redis delete the key.
        return redisTemplate.expireAt(key, date);
    }
    /**
     * 设置过期时间
     * @param date 日期
     * @param redisTemplate redisTemplate
     * @return Boolean
     */
    public Boolean expireAt(RedisTemplate redisTemplate, String key, Date date) {
        return redisTemplate.expireAt(key, date);
    }

}
