/*
 * Integration tests for KFConsumer and KFProductor against an embedded KafkaBroker on a free port.
 * One static producer is created before all tests and closed before the broker stops. Each test
 * uses its own topic and group, and it polls with a bounded wait rather than blocking. One test
 * checks that a Queue receives only non-blank messages in order. The other checks that a handler
 * receives every value, even after the producer is recreated.
 */
package com.alvebex.vsme.engine.common.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alvebex.vsme.engine.common.AbstractBizHandle;
import com.alvebex.vsme.engine.common.Queue;

public class KafkaTest {
	private static KafkaBroker broker;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new KafkaBroker(KafkaBroker.freePort());
		Properties props = new Properties();
		props.put("bootstrap.servers", broker.getBootstrap());
		props.put("key.serializer", StringSerializer.class.getName());
		props.put("value.serializer", StringSerializer.class.getName());
		// The constructor sets up the static producer that KFProductor.put uses in every test.
		new KFProductor(props);
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		// The producer closes first, while the broker is still up.
		KFProductor.close();
		broker.stop();
	}

	private static Properties consumerProps() {
		Properties props = new Properties();
		props.put("bootstrap.servers", broker.getBootstrap());
		props.put("key.deserializer", IntegerDeserializer.class.getName());
		props.put("value.deserializer", StringDeserializer.class.getName());
		// New groups start from the earliest offset, so messages sent right after start are not
		// missed.
		props.put("auto.offset.reset", "earliest");
		return props;
	}

	/**
	 * 请求关闭后消费线程应结束
	 */
	private static void stop(KFConsumer consumer) throws Exception {
		consumer.stopRequest();
		// Waits at most 10 s; the thread must have ended by then or the test fails.
		consumer.join(10000);
		assertFalse(consumer.isAlive());
	}

	/**
	 * Returns quietly after about 30 s; the following equality check catches a shortfall.
	 */
	private static void waitForSize(List<?> list, int size) throws Exception {
		for (int i = 0; i < 300 && list.size() < size; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void queueGetsMessagesInOrderWithoutBlanks() throws Exception {
		Queue<String> queue = new Queue<String>();
		KFConsumer consumer = new KFConsumer("queue-group", "queue-topic", queue, consumerProps());
		consumer.start();
		// null, empty and whitespace-only messages are sent too, but only a, b and c must arrive,
		// in send order.
		for (String msg : Arrays.asList("a", null, "", "  ", "b", "c")) {
			KFProductor.put("queue-topic", msg);
		}
		List<String> got = new ArrayList<String>();
		// Stops after three messages or about 30 s; a blank one reaching the queue would change
		// the list and fail the check.
		for (int i = 0; i < 300 && got.size() < 3; i++) {
			String msg = queue.poll();
			if (null == msg) {
				Thread.sleep(100);
			} else {
				got.add(msg);
			}
		}
		stop(consumer);
		assertEquals(Arrays.asList("a", "b", "c"), got);
	}

	@Test
	public void handlerGetsEachValueAlsoAfterRecreate() throws Exception {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		KFConsumer consumer = new KFConsumer("handle-group", "handle-topic", new AbstractBizHandle() {
			@Override
			public boolean process(String msg) {
				// The list's add always returns true, so each message is reported as handled.
				return got.add(msg);
			}
		}, consumerProps());
		consumer.start();
		KFProductor.put("handle-topic", "x");
		waitForSize(got, 1);
		// After recreate, put must still deliver, proving the replacement producer is used.
		KFProductor.recreate();
		KFProductor.put("handle-topic", "y");
		waitForSize(got, 2);
		stop(consumer);
		assertEquals(Arrays.asList("x", "y"), got);
	}
}
