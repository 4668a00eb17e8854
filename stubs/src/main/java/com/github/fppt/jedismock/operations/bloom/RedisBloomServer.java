/*
 * Stand-in for a Redis server with the RedisBloom module: starts jedis-mock (an in-memory Redis
 * with Lua) on the loopback address, with the BF commands of BloomCommands. It answers HELLO as a
 * Redis without RESP3 does, so Lettuce falls back to RESP2.
 * Run: java -cp <stubs classpath> com.github.fppt.jedismock.operations.bloom.RedisBloomServer [port]
 */
package com.github.fppt.jedismock.operations.bloom;

import com.github.fppt.jedismock.RedisServer;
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
                        : MockExecutor.proceed(state, name, params)))
                .start();
    }

    public static void main(String[] args) throws Exception {
        RedisServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 6379);
        System.out.println("Redis stand-in listening on " + server.getHost() + ":" + server.getBindPort());
        Thread.currentThread().join();
    }
}
