/*
 * Sends MsgFMessages to one topic on one cluster through RocketMQ. All instances share a static,
 * lazily started DefaultMQProducer for each group prefix, cluster name and address list, so many
 * topics on one cluster reuse one client. send chooses asynchronous, one-way or synchronous
 * delivery, and sendOrderMsg picks a queue from a group code. The half-message producer also uses
 * the static helpers.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.asiainfo.msgframe.Clusters;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;

/**
 * RocketMQ消息发送：每个集群一个已启动的生产者，消息体为序列化的MsgFMessage
 */
public class RocketMQMsgForProducer implements IMsgForProducerInner {

	/** 顺序消息按分组编码选择队列，同一分组的消息进入同一队列 */
	static final MessageQueueSelector ORDER_SELECTOR = (queues, message, groupCode) ->
			queues.get(Math.abs(groupCode.hashCode() % queues.size()));

	/**
	 * Guarded by the synchronized producer method; entries are only added, so a producer stays
	 * started for the life of the process.
	 */
	private static final Map<String, DefaultMQProducer> PRODUCERS = new HashMap<String, DefaultMQProducer>();

	private final Clusters.Cluster cluster;
	private final String topic;

	public RocketMQMsgForProducer(Clusters.Cluster cluster, String topic) {
		this.cluster = cluster;
		this.topic = topic;
	}

	@Override
	public void send(final MsgFMessage message, final CompletionListener completionListener) throws Exception {
		DefaultMQProducer producer = producer(cluster);
		Message msg = toMessage(topic, message);
		// A listener makes the send asynchronous, and the message's sendMode is then ignored.
		if (completionListener != null) {
			producer.send(msg, new SendCallback() {
				@Override
				public void onSuccess(SendResult sendResult) {
					completionListener.onCompletion(message);
				}

				@Override
				public void onException(Throwable e) {
					// Throwables that are not Exceptions are wrapped, so the listener always
					// receives an Exception.
					completionListener.onException(message, e instanceof Exception ? (Exception) e : new Exception(e));
				}
			});
		} else if (message.getSendMode() == SendMode.ONEWAY.getValue()) {
			// A one-way send gives no result and reports no broker-side failure.
			producer.sendOneway(msg);
		} else {
			// A synchronous send blocks until the broker answers; the SendResult is dropped, and
			// failures surface as thrown exceptions.
			producer.send(msg);
		}
	}

	@Override
	public void sendOrderMsg(MsgFMessage message, String groupCode) throws Exception {
		// The selector picks queue index |groupCode.hashCode() % queueCount|. For example, a hash
		// of -7 with 4 queues gives -7 % 4 = -3, so queue 3.
		producer(cluster).send(toMessage(topic, message), ORDER_SELECTOR, groupCode);
	}

	static Message toMessage(String topic, MsgFMessage message) {
		// The tag is the filter tag and the key is the msgId; the body is the whole serialized
		// MsgFMessage.
		return new Message(topic, message.getFilterTag(), message.getMsgId(), SerializationUtils.serialize(message));
	}

	/** 集群上发送普通消息的生产者 */
	static DefaultMQProducer producer(Clusters.Cluster cluster) throws MQClientException {
		return producer(cluster, "MF_PRODUCER_", DefaultMQProducer::new);
	}

	/** 取集群上group前缀的已启动生产者，没有时由creator创建并启动 */
	static synchronized DefaultMQProducer producer(Clusters.Cluster cluster, String group, Supplier<DefaultMQProducer> creator)
			throws MQClientException {
		// Example: cluster c1 with addresses a:9876 and b:9876 gives the address string
		// a:9876;b:9876 and the key MF_PRODUCER_c1@a:9876;b:9876.
		String namesrvAddr = String.join(";", cluster.getUrlArray());
		String key = group + cluster.getName() + "@" + namesrvAddr;
		DefaultMQProducer producer = PRODUCERS.get(key);
		if (producer == null) {
			producer = creator.get();
			producer.setProducerGroup(group + cluster.getName());
			producer.setNamesrvAddr(namesrvAddr);
			// The instance name includes the address hash, so the same cluster name with other
			// addresses gets a separate client.
			producer.setInstanceName(cluster.getName() + namesrvAddr.hashCode());
			// The producer is cached only after start succeeds; a failing start throws, and the
			// next call builds a new producer.
			producer.start();
			PRODUCERS.put(key, producer);
		}
		return producer;
	}
}
