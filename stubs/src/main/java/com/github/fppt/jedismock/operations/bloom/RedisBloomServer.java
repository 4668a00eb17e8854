/*
 * Stand-in for a Redis server with the RedisBloom module: starts jedis-mock (an in-memory Redis
 * with Lua) on the loopback address, with the BF commands of BloomCommands. It answers HELLO as a
 * Redis without RESP3 does, so Lettuce falls back to RESP2, and sends each error reply on one line
 * as Redis does (jedis-mock puts a failing Lua script's text, newlines included, into its error).
 * Run: java -cp <stubs classpath> com.github.fppt.jedismock.operations.bloom.RedisBloomServer [port]
 */
package com.github.fppt.jedismock.operations.bloom;

import com.github.fppt.jedismock.RedisServer;
import com.github.fppt.jedismock.datastructures.Slice;
import com.github.fppt.jedismock.operations.server.MockExecutor;
import com.github.fppt.jedismock.server.Response;
import com.github.fppt.jedismock.server.ServiceOptions;

import java.io.IOException;
import java.net.InetAddress;

public final class RedisBloomServer {

    private RedisBloomServer() {
    }

    /**
     * Starts the server on the port (0 takes a free one; see getBindPort).
     */
    public static RedisServer start(int port) throws IOException {
        return RedisServer.newRedisServer(port, InetAddress.getLoopbackAddress())
                .setOptions(ServiceOptions.withInterceptor((state, name, params) -> "hello".equals(name)
                        ? Response.error("ERR unknown command 'HELLO'")
                        : oneLineError(MockExecutor.proceed(state, name, params))))
                .start();
    }

    /** An error reply ("-...\r\n") with the line breaks inside its text made spaces. */
    private static Slice oneLineError(Slice reply) {
        byte[] data = reply.data();
        if (data.length < 3 || data[0] != '-') {
            return reply;
        }
        byte[] line = data.clone();
        for (int i = 1; i < line.length - 2; i++) {
            if (line[i] == '\r' || line[i] == '\n') {
                line[i] = ' ';
            }
        }
        return Slice.create(line);
    }

    public static void main(String[] args) throws Exception {
        RedisServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6379);
        System.out.println("Redis stand-in listening on " + server.getHost() + ":" + server.getBindPort());
        Thread.currentThread().join();
    }
}
