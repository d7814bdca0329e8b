/*
 * Integration tests for RedisCache against a redis-server process started on a free local port,
 * with persistence off and logs in a temporary directory. A shared cache is built before all tests
 * and destroyed before the server stops. The tests cover basic commands, pipelines, pool
 * statistics and sentinel lookup. They also check that failures throw RedisException, count
 * errors, and recover once a server appears.
 */
package com.alvebex.vsme.engine.common.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.kafka.common.utils.Utils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alvebex.vsme.engine.common.exception.RedisException;
import com.alvebex.vsme.engine.common.kafka.KafkaBroker;

import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

/**
 * 测试自行启动Debian redis-server包的redis-server(127.0.0.1上的空闲端口)，结束时关闭
 */
public class RedisCacheTest {
	private static File dir;
	private static int port;
	private static Process server;
	private static RedisCache cache;

	/**
	 * 启动redis-server并等待端口可连接
	 */
	private static Process startRedis(int port, String... args) throws Exception {
		// Output and errors go to <port>.log in the temporary directory, which stop deletes.
		Process p = new ProcessBuilder(args).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, port + ".log")).start();
		// Retries a socket connect every 100 ms for up to 10 s; a successful connect means the
		// server is ready.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		p.destroy();
		throw new IllegalStateException("redis-server did not listen on " + port);
	}

	private static Process startRedis(int port) throws Exception {
		// An empty --save and appendonly no keep the server from writing data files.
		return startRedis(port, "redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1", "--save", "",
				"--appendonly", "no");
	}

	private static void stopRedis(Process p) throws Exception {
		p.destroy();
		p.waitFor();
	}

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("redis").toFile();
		port = KafkaBroker.freePort();
		server = startRedis(port);
		cache = new RedisCache("127.0.0.1", port);
		cache.build();
	}

	@AfterClass
	public static void stop() throws Exception {
		cache.destroy();
		stopRedis(server);
		Utils.delete(dir);
	}

	@Test
	public void dataCallsRoundTrip() throws Exception {
		cache.set("k", "v");
		assertEquals("v", cache.get("k"));
		cache.del("k");
		assertNull(cache.get("k"));

		// INCR on a missing key starts from 0, so two calls give "2".
		cache.incr("n");
		cache.incr("n");
		assertEquals("2", cache.get("n"));

		Map<String, String> hash = new HashMap<String, String>();
		hash.put("lng", "116.4");
		hash.put("lat", "39.9");
		cache.hmset("h", hash);
		assertEquals(hash, cache.hgetAll("h"));
		assertEquals("39.9", cache.hget("h", "lat"));
		// Written through the byte variant, the hash still reads back as the same strings.
		cache.hmsetBytes("hb", hash);
		assertEquals(hash, cache.hgetAll("hb"));

		cache.set("user:1", "a");
		cache.set("user:2", "b");
		// The pattern matches only the two user keys, even though other keys exist.
		assertEquals(new HashSet<String>(Arrays.asList("user:1", "user:2")), cache.keys("user:*"));

		cache.setex("ex1", 100, "v");
		cache.set("ex2", "v");
		cache.expire("ex2", 100);
		// Pipeline responses are filled only by sync; reading ttl1 before it would fail.
		Pipeline pipeline = cache.getPipeline();
		pipeline.set("p", "v");
		Response<Long> ttl1 = pipeline.ttl("ex1");
		Response<Long> ttl2 = pipeline.ttl("ex2");
		pipeline.sync();
		pipeline.close();
		assertEquals("v", cache.get("p"));
		// Both ways of setting a 100 s expiry leave a TTL between 1 and 100.
		assertTrue(ttl1.get() > 0 && ttl1.get() <= 100);
		assertTrue(ttl2.get() > 0 && ttl2.get() <= 100);

		// 关闭的管道归还连接，取用次数多于连接池的50个连接
		for (int i = 0; i < 60; i++) {
			try (Pipeline p = cache.getPipeline()) {
				p.incr("pipelines");
			}
		}
		// All 60 increments land, so no getPipeline call was blocked by an exhausted pool.
		assertEquals("60", cache.get("pipelines"));
	}

	@Test
	public void statsAtEachLevel() {
		// Info level reports only active, idle and waiting connection counts.
		String info = cache.stats(RedisCache.STATS_INFO);
		assertTrue(info, info.matches("\\{当前使用连接数=\\d+, 当前空闲连接数=\\d+, 当前等待连接数=\\d+\\}"));
		String debug = cache.stats(RedisCache.STATS_DEBUG);
		// Debug level adds the pool limits: 50 total, 20 max idle, 10 min idle, 1000 wait.
		assertTrue(debug, debug.contains("最大存在连接数=50, 最大空闲连接数=20, 最小空闲连接数=10, 最大等待时间=1000"));
	}

	@Test
	public void sentinelModeUsesTheMasterItNames() throws Exception {
		int sentinelPort = KafkaBroker.freePort();
		File conf = new File(dir, "sentinel.conf");
		try (Writer w = new FileWriter(conf)) {
			// Quorum 1 lets this single sentinel name the test server as master mymaster.
			w.write("bind 127.0.0.1\nsentinel monitor mymaster 127.0.0.1 " + port + " 1\n");
		}
		Process sentinel = startRedis(sentinelPort, "redis-server", conf.getPath(), "--sentinel", "--port",
				String.valueOf(sentinelPort));
		RedisCache viaSentinel = new RedisCache("127.0.0.1", sentinelPort);
		viaSentinel.setMastername("mymaster");
		// The sentinel address goes through setSlaveof, and build uses it to find mymaster's
		// address.
		viaSentinel.setSlaveof("127.0.0.1:" + sentinelPort);
		try {
			viaSentinel.build();
			viaSentinel.set("s", "via sentinel");
			assertEquals("via sentinel", viaSentinel.get("s"));
			// The plain cache reads the value too, so the sentinel resolved to the same server.
			assertEquals("via sentinel", cache.get("s"));
		} finally {
			viaSentinel.destroy();
			stopRedis(sentinel);
		}
	}

	@Test
	public void failuresThrowAndRebuildThePool() throws Exception {
		int freePort = KafkaBroker.freePort();
		RedisCache down = new RedisCache("127.0.0.1", freePort);
		// Failure handling is triggered after three errors.
		down.setReconnecOfErrCount(3);
		down.build();
		for (int i = 1; i <= 3; i++) {
			try {
				down.get("k");
				fail("no server listens");
			} catch (RedisException e) {
				// The count goes 1, 2, then back to 0 on the third failure, when the threshold is
				// reached.
				assertEquals(i % 3, down.getErrCount());
			}
		}
		// A server now starts on the same port, and the same cache recovers without another build
		// call.
		Process up = startRedis(freePort);
		try {
			down.set("k", "back");
			assertEquals("back", down.get("k"));
		} finally {
			down.destroy();
			stopRedis(up);
		}
	}
}
