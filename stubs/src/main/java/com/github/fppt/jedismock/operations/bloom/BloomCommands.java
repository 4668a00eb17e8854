/*
 * Stand-in for the RedisBloom module, which no registry serves: BF.RESERVE, BF.ADD, BF.MADD,
 * BF.EXISTS and BF.MEXISTS as jedis-mock operations. jedis-mock finds every @RedisCommand class
 * under com.github.fppt.jedismock.operations, so these answer clients and Lua's redis.call alike.
 * A filter is a chain of real Bloom filters stored under its key, so EXPIRE, TTL, DEL and EXISTS
 * apply to it; it scales as RedisBloom's do by default: when the last sub-filter is full, BF.ADD and
 * BF.MADD add one of twice its capacity and half its error rate, and lookups ask all of them.
 */
package com.github.fppt.jedismock.operations.bloom;

import com.github.fppt.jedismock.datastructures.RMDataStructure;
import com.github.fppt.jedismock.datastructures.Slice;
import com.github.fppt.jedismock.exception.WrongValueTypeException;
import com.github.fppt.jedismock.operations.AbstractRedisOperation;
import com.github.fppt.jedismock.operations.RedisCommand;
import com.github.fppt.jedismock.server.Response;
import com.github.fppt.jedismock.storage.RedisBase;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

public final class BloomCommands {

    /** What RedisBloom gives a filter that BF.ADD or BF.MADD creates. */
    private static final double DEFAULT_ERROR_RATE = 0.01;
    private static final long DEFAULT_CAPACITY = 100;
    /** How a new sub-filter's capacity and error rate follow from the last one's. */
    private static final int EXPANSION = 2;
    private static final double TIGHTENING = 0.5;

    private BloomCommands() {
    }

    /** The sub-filters under one key; the last one takes new items. */
    static final class BloomFilter implements RMDataStructure {
        private final List<SubFilter> filters = new ArrayList<>();

        BloomFilter(double errorRate, long capacity) {
            filters.add(new SubFilter(errorRate, capacity));
        }

        /** True when the item was surely not there before. */
        boolean add(Slice item) {
            if (mayContain(item)) {
                return false;
            }
            SubFilter last = filters.get(filters.size() - 1);
            if (last.count >= last.capacity) {
                last = new SubFilter(last.errorRate * TIGHTENING, last.capacity * EXPANSION);
                filters.add(last);
            }
            last.add(item);
            return true;
        }

        boolean mayContain(Slice item) {
            return filters.stream().anyMatch(filter -> filter.mayContain(item));
        }

        @Override
        public void raiseTypeCastException() {
            throw new WrongValueTypeException("WRONGTYPE Operation against a key holding the wrong kind of value");
        }

        @Override
        public String getTypeName() {
            return "MBbloom--";
        }
    }

    /** A bit array and a number of hashes sized from capacity and error rate. */
    static final class SubFilter {
        private final double errorRate;
        private final long capacity;
        private final BitSet bits;
        private final int size;
        private final int hashes;
        private long count;

        SubFilter(double errorRate, long capacity) {
            this.errorRate = errorRate;
            this.capacity = capacity;
            double ln2 = Math.log(2);
            size = (int) Math.max(1, Math.ceil(-capacity * Math.log(errorRate) / (ln2 * ln2)));
            hashes = (int) Math.max(1, Math.round((double) size / capacity * ln2));
            bits = new BitSet(size);
        }

        void add(Slice item) {
            for (int position : positions(item)) {
                bits.set(position);
            }
            count++;
        }

        boolean mayContain(Slice item) {
            for (int position : positions(item)) {
                if (!bits.get(position)) {
                    return false;
                }
            }
            return true;
        }

        /** Double hashing over the two halves of the item's MD5. */
        private int[] positions(Slice item) {
            ByteBuffer digest;
            try {
                digest = ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(item.data()));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            long h1 = digest.getLong();
            long h2 = digest.getLong();
            int[] positions = new int[hashes];
            for (int i = 0; i < hashes; i++) {
                positions[i] = (int) Math.floorMod(h1 + i * h2, (long) size);
            }
            return positions;
        }
    }

    /** The filter under the key; a missing one is created with the default size when asked to. */
    static BloomFilter filter(RedisBase base, Slice key, boolean create) {
        RMDataStructure value = base.getValue(key);
        if (value == null && create) {
            value = new BloomFilter(DEFAULT_ERROR_RATE, DEFAULT_CAPACITY);
            base.putValue(key, value);
        }
        if (value != null && !(value instanceof BloomFilter)) {
            value.raiseTypeCastException();
        }
        return (BloomFilter) value;
    }

    static Slice flag(boolean value) {
        return Response.integer(value ? 1 : 0);
    }

    /** A BF command on a key and at least one more argument. */
    abstract static class BloomOperation extends AbstractRedisOperation {
        BloomOperation(RedisBase base, List<Slice> params) {
            super(base, params);
        }

        @Override
        protected int minArgs() {
            return 2;
        }
    }

    @RedisCommand("bf.reserve")
    static class Reserve extends BloomOperation {
        Reserve(RedisBase base, List<Slice> params) {
            super(base, params);
        }

        @Override
        protected int minArgs() {
            return 3;
        }

        @Override
        protected Slice response() {
            if (base().exists(params().get(0))) {
                return Response.error("ERR item exists");
            }
            base().putValue(params().get(0), new BloomFilter(Double.parseDouble(params().get(1).toString()),
                    Long.parseLong(params().get(2).toString())));
            return Response.OK;
        }
    }

    @RedisCommand("bf.add")
    static class Add extends BloomOperation {
        Add(RedisBase base, List<Slice> params) {
            super(base, params);
        }

        @Override
        protected Slice response() {
            return flag(filter(base(), params().get(0), true).add(params().get(1)));
        }
    }

    @RedisCommand("bf.madd")
    static class MAdd extends BloomOperation {
        MAdd(RedisBase base, List<Slice> params) {
            super(base, params);
        }

        @Override
        protected Slice response() {
            BloomFilter filter = filter(base(), params().get(0), true);
            return Response.array(params().subList(1, params().size()).stream()
                    .map(item -> flag(filter.add(item))).collect(Collectors.toList()));
        }
    }

    @RedisCommand("bf.exists")
    static class Exists extends BloomOperation {
        Exists(RedisBase base, List<Slice> params) {
            super(base, params);
        }

        @Override
        protected Slice response() {
            BloomFilter filter = filter(base(), params().get(0), false);
            return flag(filter != null && filter.mayContain(params().get(1)));
        }
    }

    @RedisCommand("bf.mexists")
    static class MExists extends BloomOperation {
        MExists(RedisBase base, List<Slice> params) {
            super(base, params);
        }

        @Override
        protected Slice response() {
            BloomFilter filter = filter(base(), params().get(0), false);
            return Response.array(params().subList(1, params().size()).stream()
                    .map(item -> flag(filter != null && filter.mayContain(item))).collect(Collectors.toList()));
        }
    }
}
