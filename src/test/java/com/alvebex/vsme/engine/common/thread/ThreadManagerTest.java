/*
 * Checks ThreadManager against the threads listed in a test properties file. These include an
 * entry whose class is missing, a Loop that runs until asked to stop and a Once that returns at
 * once. The test relies on a 30 s check cycle that restarts ended threads. A thread stopped by
 * name stays stopped, and after stopAllThread the manager restarts nothing. Static counters record
 * how often each thread started, so the test takes over 70 s.
 */
package com.alvebex.vsme.engine.common.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * 线程列表见src/test/resources/thread.properties
 */
public class ThreadManagerTest {

	/**
	 * 循环直到被请求关闭
	 */
	public static class Loop extends AbstractThread {
		/**
		 * Static because the manager creates the instances; STARTS counts starts and LEFT opens
		 * when the loop exits.
		 */
		static final AtomicInteger STARTS = new AtomicInteger();
		static final CountDownLatch LEFT = new CountDownLatch(1);

		@Override
		public void doHandle() {
			STARTS.incrementAndGet();
			// isRun comes from AbstractThread; stopThread must clear it for this loop to end.
			while (isRun) {
				pause(20);
			}
			LEFT.countDown();
		}
	}

	/**
	 * 启动后自行结束
	 */
	public static class Once extends AbstractThread {
		static final AtomicInteger STARTS = new AtomicInteger();

		@Override
		public void doHandle() {
			STARTS.incrementAndGet();
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(AtomicInteger count, int value, long seconds) {
		long end = System.currentTimeMillis() + seconds * 1000;
		// Polls every 100 ms until the value is reached or time runs out, then requires the exact
		// value.
		while (count.get() < value && System.currentTimeMillis() < end) {
			pause(100);
		}
		assertEquals(value, count.get());
	}

	@Test
	public void startsListedThreadsRestartsEndedOnesAndStopsOnRequest() throws Exception {
		// Creating the manager starts the listed threads; the try block ensures they are stopped
		// even if an assertion fails.
		ThreadManager manager = new ThreadManager();
		try {
			// "missing"的类不存在，其余线程照常启动
			waitFor(Loop.STARTS, 1, 5);
			waitFor(Once.STARTS, 1, 5);

			manager.stopThread("loop");
			assertTrue(Loop.LEFT.await(5, TimeUnit.SECONDS));

			// 30秒检查时重启已结束的线程，已停止的线程不再启动
			waitFor(Once.STARTS, 2, 40);
			assertEquals(1, Loop.STARTS.get());

			// stopAllThread之后，下一次检查不再重启
			manager.stopAllThread();
			// Waiting 32 s spans at least one more check, and Once must not have started a third
			// time.
			pause(32000);
			assertEquals(2, Once.STARTS.get());
		} finally {
			manager.stopAllThread();
			manager.stopRequest();
		}
	}
}
