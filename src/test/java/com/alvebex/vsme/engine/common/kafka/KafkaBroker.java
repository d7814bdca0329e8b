/*
 * Starts an in-process single-node Kafka in KRaft mode that is both broker and controller. Before
 * the constructor starts the server, it writes a configuration into a temporary directory and
 * formats storage there with a random cluster id. stop shuts the server down, waits for it, then
 * deletes the directory. freePort supplies unused ports for this class and for other tests.
 */
package com.alvebex.vsme.engine.common.kafka;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.tools.StorageTool;

/**
 * 单节点KRaft Kafka服务(Maven Central的kafka_2.13)，只监听127.0.0.1，数据放在临时目录。
 * 测试中启动；也可单独运行：main的参数为端口，默认9092。
 */
public class KafkaBroker {
	/**
	 * Temporary directory holding server.properties and the log data; stop deletes it.
	 */
	private final File dir;
	private final KafkaRaftServer server;
	private final int port;

	public KafkaBroker(int port) throws Exception {
		this.port = port;
		dir = Files.createTempDirectory("kafka").toFile();
		// The controller listener needs a port of its own, separate from the client port.
		int controllerPort = freePort();
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		// The only voter is this node, so it elects itself controller.
		props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		props.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("log.dirs", new File(dir, "logs").getPath());
		// With one node, internal topics must use a replication factor of 1, or they cannot be
		// created.
		props.put("offsets.topic.replication.factor", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		// A zero delay lets a new consumer group get partitions at once instead of waiting for
		// more members.
		props.put("group.initial.rebalance.delay.ms", "0");
		File file = new File(dir, "server.properties");
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, null);
		}
		// Storage must be formatted before the server can start; each run gets a new random
		// cluster id.
		StorageTool.execute(new String[] { "format", "-t", Uuid.randomUuid().toString(), "-c", file.getPath() },
				System.out);
		server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
		server.startup();
	}

	public String getBootstrap() {
		return "127.0.0.1:" + port;
	}

	/**
	 * Waits for full shutdown before deleting, so the server no longer writes into the directory.
	 */
	public void stop() throws Exception {
		server.shutdown();
		server.awaitShutdown();
		Utils.delete(dir);
	}

	/**
	 * Binding port 0 lets the OS choose a port; the socket closes on return, so the port is free
	 * but not reserved.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static void main(String[] args) throws Exception {
		final KafkaBroker broker = new KafkaBroker(args.length > 0 ? Integer.parseInt(args[0]) : 9092);
		System.out.println("Kafka broker on " + broker.getBootstrap() + ", Ctrl-C stops it");
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					broker.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Blocks until the shutdown hook stops the server.
		broker.server.awaitShutdown();
	}
}
