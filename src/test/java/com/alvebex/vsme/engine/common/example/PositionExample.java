/*
 * Runs one message flow end to end against a live Kafka and Redis. Three position lines go to a
 * fresh topic, and a KFConsumer puts them into a Queue. The store task drains the queue, converts
 * each position to WGS-84 and writes it as a Redis hash keyed by grid cell. It also records the
 * keys in a shared list. Its sub-task print then reads those keys back. Shutdown stops the
 * consumer thread before closing the Kafka clients and the Redis pool.
 */
package com.alvebex.vsme.engine.common.example;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

import com.alvebex.vsme.engine.common.Queue;
import com.alvebex.vsme.engine.common.TaskAdapter;
import com.alvebex.vsme.engine.common.Tools;
import com.alvebex.vsme.engine.common.kafka.KFConsumer;
import com.alvebex.vsme.engine.common.kafka.KFProductor;
import com.alvebex.vsme.engine.common.redis.RedisCache;
import com.alvebex.vsme.engine.common.utils.GridUtil;

/**
 * 示例：位置数据经Kafka进入队列，由任务转换为WGS-84坐标后按网格存入Redis，子任务打印Redis中的结果。
 * 参数：Kafka地址(默认127.0.0.1:9092) Redis地址(默认127.0.0.1) Redis端口(默认6379)
 */
public class PositionExample {

	public static void main(String[] args) throws Exception {
		// Missing arguments fall back to local defaults; a non-numeric port argument makes
		// parseInt throw before any connection is made.
		String kafka = args.length > 0 ? args[0] : "127.0.0.1:9092";
		String redisIp = args.length > 1 ? args[1] : "127.0.0.1";
		int redisPort = args.length > 2 ? Integer.parseInt(args[2]) : 6379;
		// 每次运行使用新的topic和消费组
		String run = Tools.getUUID();
		String topic = "position-" + run;

		Properties consumerProps = new Properties();
		consumerProps.put("bootstrap.servers", kafka);
		consumerProps.put("key.deserializer", IntegerDeserializer.class.getName());
		consumerProps.put("value.deserializer", StringDeserializer.class.getName());
		// The consumer group is new, so earliest offset makes it read the messages sent below even
		// if its assignment arrives after them.
		consumerProps.put("auto.offset.reset", "earliest");
		final Queue<String> queue = new Queue<String>("position");
		KFConsumer consumer = new KFConsumer("example-" + run, topic, queue, consumerProps);
		consumer.start();

		// 位置：时间,经度,纬度,坐标类型(1:GCJ-02 2:WGS-84 3:BD-09)
		Properties producerProps = new Properties();
		producerProps.put("bootstrap.servers", kafka);
		producerProps.put("key.serializer", StringSerializer.class.getName());
		producerProps.put("value.serializer", StringSerializer.class.getName());
		// The instance is discarded, and the later static put and close calls use the producer
		// this constructor sets up.
		new KFProductor(producerProps);
		String time = Tools.dateToTime(new Date());
		KFProductor.put(topic, time + ",116.403744,39.910103,1");
		KFProductor.put(topic, time + ",121.527211,31.177428,2");
		KFProductor.put(topic, time + ",113.932694,22.545796,3");
		// Waits at most 300 × 100 ms = 30 s for all three messages, then carries on with whatever
		// has arrived.
		for (int i = 0; i < 300 && queue.size() < 3; i++) {
			Thread.sleep(100);
		}

		RedisCache cache = new RedisCache(redisIp, redisPort);
		cache.build();
		// 网格：坐标乘以1000000取整，原点东经73度、北纬54度，边长0.01度
		final GridUtil grid = new GridUtil(10000, 73000000, 54000000);
		final List<String> keys = new ArrayList<String>();
		TaskAdapter store = new TaskAdapter() {
			@Override
			public void init() {
			}

			@Override
			public void doTask() {
				// Polls until null, so only lines already in the queue when the task runs are
				// stored.
				for (String line = queue.poll(); null != line; line = queue.poll()) {
					String[] f = line.split(",");
					// Fields are time, longitude, latitude and type; a line with fewer than four
					// fields or non-numeric values throws here.
					Double[] wgs = Tools.coordTransWGS84(Double.valueOf(f[1]), Double.valueOf(f[2]), Integer.valueOf(f[3]));
					// Degrees are scaled by 1e6 and rounded to match the grid's integer units; for
					// example, longitude 121.527211 becomes 121527211.
					String key = "position:" + grid.queryKey(Math.round(wgs[0] * 1000000), Math.round(wgs[1] * 1000000));
					Map<String, String> hash = new HashMap<String, String>();
					hash.put("time", Tools.dataFormatTrans(f[0]));
					hash.put("lng", String.valueOf(wgs[0]));
					hash.put("lat", String.valueOf(wgs[1]));
					try {
						// mcc is the cache handed in by setMcc; doTask cannot throw checked
						// exceptions, so Redis failures are rethrown unchecked.
						mcc.hmset(key, hash);
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					keys.add(key);
				}
				stats = keys.size() + "个位置，";
			}
		};
		TaskAdapter print = new TaskAdapter() {
			@Override
			public void init() {
			}

			@Override
			public void doTask() {
				for (String key : keys) {
					try {
						System.out.println(key + " " + mcc.hgetAll(key));
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
		};
		store.setName("store");
		store.setMcc(cache);
		print.setName("print");
		print.setMcc(cache);
		// print is a sub-task, so it runs after store has filled keys; the reverse order would
		// print nothing.
		store.addSubTask(print);
		store.run();

		// The consumer thread must have ended before its KafkaConsumer is closed from this thread.
		consumer.stopRequest();
		consumer.join();
		// KFConsumer结束后不关闭其KafkaConsumer，由调用方关闭
		consumer.getConsumer().close();
		// The producer is static, so one close shuts it for the whole JVM.
		KFProductor.close();
		cache.destroy();
	}
}
