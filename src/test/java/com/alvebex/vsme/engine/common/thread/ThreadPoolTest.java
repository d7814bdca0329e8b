/*
 * Checks that ThreadPool.execute runs a submitted Runnable within 5 s, using a latch the task
 * counts down.
 */
package com.alvebex.vsme.engine.common.thread;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

	@Test
	public void executeRunsTheCommand() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				ran.countDown();
			}
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
	}
}
