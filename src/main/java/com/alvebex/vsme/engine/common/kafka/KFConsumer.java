/*
 * Worker thread that subscribes a Kafka consumer to one topic and moves each record's value either
 * into a shared Queue or into a business handler. The constructor chosen fixes the route: queue
 * constructors set msgFill to 1 and handler constructors set it to 2. doHandle calls build, which
 * creates the consumer, subscribes, and then loops on the same thread polling records until the
 * inherited isRun flag turns false. Record keys are ignored; only values are forwarded.
 */
package com.alvebex.vsme.engine.common.kafka;

import com.alvebex.vsme.engine.common.AbstractBizHandle;
import com.alvebex.vsme.engine.common.Queue;
import com.alvebex.vsme.engine.common.thread.AbstractThread;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka消息消费
 *
 */
public class KFConsumer extends AbstractThread {
	private static final Logger log = LoggerFactory.getLogger(KFConsumer.class);
	/**
	 * kafka消息消费
	 */
	private KafkaConsumer<Integer, String> consumer;
	/**
	 * groupId
	 */
	private String groupId;
	/**
	 * topic
	 */
	private String topic;
	/**
	 * 长轮询拉取数据时间，单位：毫秒
	 */
	private long pollLimit = 1;
	/**
	 * 消息填充方式 1：队列、2：业务处理
	 */
	private byte msgFill = 1;
	/**
	 * 队列
	 */
	private Queue<String> queue;
	/**
	 * 业务处理
	 */
	private AbstractBizHandle bizHandle;
	/**
	 * kafka属性
	 */
	private Properties consumerProps;

	/**
	 * Only bizHandle is set here, so queue stays null and the queue route must not be selected
	 * later.
	 */
	public KFConsumer(String groupId, String topic, AbstractBizHandle bizHandle, Properties consumerProps) {
		this.groupId = groupId;
		this.topic = topic;
		this.msgFill = 2;
		this.bizHandle = bizHandle;
		this.consumerProps = consumerProps;
	}

	public KFConsumer(String groupId, String topic, Queue<String> queue, Properties consumerProps) {
		this.groupId = groupId;
		this.topic = topic;
		this.msgFill = 1;
		this.queue = queue;
		this.consumerProps = consumerProps;
	}

	public KFConsumer(String groupId, String topic, long pollLimit, AbstractBizHandle bizHandle, Properties consumerProps) {
		this.groupId = groupId;
		this.topic = topic;
		this.pollLimit = pollLimit;
		this.msgFill = 2;
		this.bizHandle = bizHandle;
		this.consumerProps = consumerProps;
	}

	public KFConsumer(String groupId, String topic, long pollLimit, Queue<String> queue, Properties consumerProps) {
		this.groupId = groupId;
		this.topic = topic;
		this.pollLimit = pollLimit;
		this.msgFill = 1;
		this.queue = queue;
		this.consumerProps = consumerProps;
	}

	public void build() {
		// Writes group.id into the caller's Properties object itself, so a shared Properties
		// instance ends up carrying the last group id set.
		consumerProps.put("group.id", groupId);
		consumer = new KafkaConsumer<>(consumerProps);
		// The rebalance listener only logs revoked and assigned partitions at debug level; it does
		// not commit or seek offsets.
		consumer.subscribe(Collections.singletonList(topic), new ConsumerRebalanceListener() {

			@Override
			public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
				log.debug("TopicPartition=" + partitions);
			}

			@Override
			public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
				log.debug("TopicPartition=" + partitions);
			}
		});
		// Returns only after stopRequest: consumerData loops on the calling thread while isRun.
		consumerData();
	}

	private void consumerData() {
		while (isRun) {
			// The inner loop handles records in the order the consumer returns them; with an empty
			// batch it does nothing before the pause below.
			ConsumerRecords<Integer, String> records = consumer.poll(pollLimit);
			for (Iterator<ConsumerRecord<Integer, String>> iterator = records.iterator(); iterator.hasNext();) {
				ConsumerRecord<Integer, String> record = iterator.next();
				if (1 == msgFill) {
					queue.add(record.value());
				} else {
					// The handler's boolean result is ignored, so a false return neither retries
					// nor stops consumption.
					bizHandle.process(record.value());
				}
			}
			try {
				// A fixed 100 ms pause after every poll, even a full one, adds at least that delay
				// per batch and limits the loop's rate.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Interruption is logged and the loop continues; only stopRequest ends it.
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void doHandle() {
		// Everything happens on the thread that calls doHandle, and the call does not return until
		// consumption stops.
		build();
	}

	public KafkaConsumer<Integer, String> getConsumer() {
		return consumer;
	}

	public void setConsumer(KafkaConsumer<Integer, String> consumer) {
		this.consumer = consumer;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public long getPollLimit() {
		return pollLimit;
	}

	public void setPollLimit(long pollLimit) {
		this.pollLimit = pollLimit;
	}

	public byte getMsgFill() {
		return msgFill;
	}

	public void setMsgFill(byte msgFill) {
		this.msgFill = msgFill;
	}

	public Queue<String> getQueue() {
		return queue;
	}

	public void setQueue(Queue<String> queue) {
		this.queue = queue;
	}

	public AbstractBizHandle getBizHandle() {
		return bizHandle;
	}

	public void setBizHandle(AbstractBizHandle bizHandle) {
		this.bizHandle = bizHandle;
	}

	public Properties getConsumerProps() {
		return consumerProps;
	}

	public void setConsumerProps(Properties consumerProps) {
		this.consumerProps = consumerProps;
	}
}
