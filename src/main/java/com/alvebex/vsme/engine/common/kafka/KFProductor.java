/*
 * Wraps a single Kafka producer held in static fields, so every instance and all the static
 * methods share one producer. Constructing a KFProductor stores the properties and replaces the
 * shared producer. put sends asynchronously, and recreate closes and rebuilds the producer from
 * the stored properties. The constructor must run before put, recreate or close, because until
 * then the producer field is null.
 */
package com.alvebex.vsme.engine.common.kafka;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka消息推送
 *
 */
public class KFProductor {
	private static final Logger log = LoggerFactory.getLogger(KFProductor.class);
	/**
	 * Kafka生产者
	 */
	private static KafkaProducer<String, String> kafkaProducer;
	/**
	 * Kafka配置信息
	 */
	private static Properties props;

	public KFProductor(Properties productorProps) {
		KFProductor.props = productorProps;
		// Each new instance overwrites the static producer without closing the earlier one.
		kafkaProducer = new KafkaProducer<>(props);
	}

	/**
	 * 重新构建生产者
	 */
	public static void recreate() {
		close();
		// Builds from the last properties given to a constructor, so the producer comes back with
		// the same settings.
		kafkaProducer = new KafkaProducer<>(KFProductor.props);
	}

	/**
	 * 关闭生产者
	 */
	public static void close() {
		kafkaProducer.close();
	}

	/**
	 * 发送kafka
	 * 
	 * @param topic
	 *            topic
	 * @param data
	 *            发送数据
	 */
	public static void put(String topic, String data) {
		// Null, empty or whitespace-only payloads are dropped without any log entry.
		if (StringUtils.isBlank(data)) {
			return;
		}
		ProducerRecord<String, String> producerRecord = new ProducerRecord<>(topic, data);
		// send returns before delivery; failures show up only in the callback, which logs the
		// payload and does not resend.
		kafkaProducer.send(producerRecord, new Callback() {
			@Override
			public void onCompletion(RecordMetadata metadata, final Exception exception) {
				if (null != exception) {
					log.error("数据发送异常：" + data, exception);
				}
			}
		});
	}
}
