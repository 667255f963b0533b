/*
 * Runs a name server and a broker inside the test JVM, so tests can send through the real client
 * and read back what the broker stores. start must come first; it creates every topic listed in
 * the client's destination config. consume then opens a fresh consumer group that reads a topic
 * from its first offset, turning each body back into a MsgFMessage. arrived drains such a queue
 * and keeps only messages whose msgId belongs to the sent list, which lets several tests share one
 * consumer.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.model.impl.ContainerModel;
import com.asiainfo.msgframe.Destinations;

import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

/**
 * 测试用RocketMQ：本进程内在127.0.0.1上启动name server和broker(每个JVM一次)，建好msgframe.xml中各目的地及其回复主题
 */
public final class LocalRocketMQ {

	/**
	 * Must match the name server listen port set in start.
	 */
	public static final String NAMESRV_ADDR = "127.0.0.1:19876";
	/**
	 * Counter for consumer group names, so each consume call gets its own group and therefore
	 * every message of the topic rather than a share.
	 */
	private static final AtomicInteger GROUPS = new AtomicInteger();
	private static BrokerController broker;

	public static synchronized void start() throws Exception {
		// Later calls return at once; synchronized keeps two test classes from starting two
		// brokers.
		if (broker != null) {
			return;
		}
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		// A fresh temporary directory per JVM, so the store starts empty.
		String home = Files.createTempDirectory("msgframe-rocketmq").toString();
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(home + "/kvConfig.json");
		NettyServerConfig namesrvNettyConfig = new NettyServerConfig();
		namesrvNettyConfig.setListenPort(19876);
		NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNettyConfig);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setNamesrvAddr(NAMESRV_ADDR);
		brokerConfig.setBrokerIP1("127.0.0.1");
		NettyServerConfig brokerNettyConfig = new NettyServerConfig();
		brokerNettyConfig.setListenPort(19911);
		MessageStoreConfig storeConfig = new MessageStoreConfig();
		storeConfig.setStorePathRootDir(home);
		storeConfig.setStorePathCommitLog(home + "/commitlog");
		storeConfig.setHaListenPort(19912);
		broker = new BrokerController(brokerConfig, brokerNettyConfig, new NettyClientConfig(), storeConfig);
		broker.initialize();
		broker.start();
		for (Destinations.Destination destination : ContainerModel.getCfg().getDestinations().getDestinationArray()) {
			for (String topic : new String[] {destination.getName(), destination.getName() + "_REPLY"}) {
				// Four read and four write queues; 6 is RocketMQ's read plus write permission
				// bits.
				broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, 4, 4, 6));
			}
		}
		// Registers the broker and its new topics with the name server right away, so routes exist
		// before the first send.
		broker.registerBrokerAll(true, false, true);
	}

	/** 以新的消费组从头顺序消费topic，每条消息还原为MsgFMessage交给handler */
	public static void consume(String topic, Consumer<MsgFMessage> handler) throws Exception {
		DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("TEST_CONSUMER_" + GROUPS.incrementAndGet());
		consumer.setNamesrvAddr(NAMESRV_ADDR);
		// From the first offset, so messages sent before the consumer started are still read.
		consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
		consumer.subscribe(topic, "*");
		// The orderly listener hands over the messages of one queue in sequence, which the
		// ordered-send tests rely on.
		consumer.registerMessageListener((MessageListenerOrderly) (messages, context) -> {
			for (MessageExt message : messages) {
				handler.accept(SerializationUtils.deserialize(message.getBody()));
			}
			return ConsumeOrderlyStatus.SUCCESS;
		});
		consumer.start();
	}

	public static BlockingQueue<MsgFMessage> consume(String topic) throws Exception {
		BlockingQueue<MsgFMessage> arrived = new LinkedBlockingQueue<MsgFMessage>();
		consume(topic, arrived::add);
		return arrived;
	}

	public static List<MsgFMessage> messages(String... bodies) {
		List<MsgFMessage> messages = new ArrayList<MsgFMessage>();
		for (String body : bodies) {
			messages.add(new MsgFMessage(body));
		}
		return messages;
	}

	public static List<Serializable> bodies(List<MsgFMessage> messages) {
		List<Serializable> bodies = new ArrayList<Serializable>();
		for (MsgFMessage message : messages) {
			bodies.add(message.getBody());
		}
		return bodies;
	}

	/** 最多等millis毫秒，返回sent中到达的消息体(按到达顺序)，全部到达即返回 */
	public static List<Serializable> arrived(BlockingQueue<MsgFMessage> queue, List<MsgFMessage> sent, long millis)
			throws InterruptedException {
		Set<String> msgIds = new HashSet<String>();
		for (MsgFMessage message : sent) {
			msgIds.add(message.getMsgId());
		}
		List<Serializable> arrived = new ArrayList<Serializable>();
		long deadline = System.currentTimeMillis() + millis;
		while (arrived.size() < sent.size() && System.currentTimeMillis() < deadline) {
			// Waits only for the time left; messages not in sent are taken off the queue and
			// discarded, and a redelivered message is counted again.
			MsgFMessage message = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (message != null && msgIds.contains(message.getMsgId())) {
				arrived.add(message.getBody());
			}
		}
		return arrived;
	}
}
