/*
 * Waits for replies to synchronous sends. Each receive call registers a future under the request's
 * msgId in a JVM-wide map. It then lazily starts one push consumer per reply group and name-server
 * list, and blocks until that consumer's listener completes the future or the timeout passes. The
 * listener reads each reply body as a MsgFMessage, checking class names against an allow-list, and
 * hands its body to the matching future; replies that have no waiting future are dropped.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.asiainfo.msgframe.Clusters;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationException;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 同步调用(syncSend)的回复模型：回复主题为目的地名加_REPLY，按本进程的标签过滤，
 * 应用方把请求消息以回复内容为消息体、同一标签发回msg_subject_name
 */
public class ConsumerModel {

	/**
	 * Random per JVM, so both the consumer group and the tag subscription belong to this process
	 * alone, and one process never takes another's replies.
	 */
	private static final String TAG = UUID.randomUUID().toString().replace("-", "");
	/**
	 * Keyed by group plus the joined name-server list; a plain HashMap, read and written only
	 * inside synchronized (CONSUMERS).
	 */
	private static final Map<String, DefaultMQPushConsumer> CONSUMERS = new HashMap<String, DefaultMQPushConsumer>();
	private static final Map<String, CompletableFuture<Serializable>> WAITING = new ConcurrentHashMap<String, CompletableFuture<Serializable>>();
	// 回复中允许反序列化的类
	private static final Pattern REPLY_CLASSES = Pattern.compile("(\\[+L)?(com\\.ai\\.aif\\.msgframe\\.common\\.message|java\\.(lang|math|time|util))\\.[\\w$]+;?|\\[+[ZBCSIJFD]");

	private final Clusters.Cluster cluster;
	private final String subject;
	private final int index;

	public ConsumerModel(Clusters.Cluster cluster, String destination, int index) {
		this.cluster = cluster;
		// Replies come back on their own topic, e.g. destination MF_REQUEST gives
		// MF_REQUEST_REPLY.
		this.subject = destination + "_REPLY";
		this.index = index;
	}

	public String getSubject() {
		return subject;
	}

	public String getClusterName() {
		return cluster.getName();
	}

	public String getTag() {
		return TAG;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Only the first address, used in toString; the consumer itself uses every address.
	 */
	public String getUrl() {
		return cluster.getUrlArray(0);
	}

	/** 等待msgId对应的回复，返回回复消息体 */
	public Serializable receive(String msgId, long timeout) throws MsgFrameClientException {
		CompletableFuture<Serializable> reply = new CompletableFuture<Serializable>();
		// Registered before the consumer is started, so a reply delivered as soon as it starts
		// still finds its future.
		WAITING.put(msgId, reply);
		try {
			startConsumer();
			return reply.get(timeout, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new MsgFrameClientException("等待回复消息超时(" + timeout + "毫秒),msgId=" + msgId + "," + this);
		} catch (Exception e) {
			throw new MsgFrameClientException("接收回复消息失败,msgId=" + msgId + "," + this, e);
		} finally {
			// Removed on success, timeout and failure alike, so a late reply finds nothing and the
			// listener drops it.
			WAITING.remove(msgId);
		}
	}

	private void startConsumer() throws Exception {
		String namesrvAddr = String.join(";", cluster.getUrlArray());
		// E.g. subject MF_REQUEST_REPLY with index 0 gives MF_REQUEST_REPLY_<tag>_0.
		String group = subject + "_" + TAG + "_" + index;
		synchronized (CONSUMERS) {
			// This check and the put below run under one lock, so concurrent first calls start
			// only one consumer.
			if (CONSUMERS.containsKey(group + namesrvAddr)) {
				return;
			}
			DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(group);
			consumer.setNamesrvAddr(namesrvAddr);
			// The address-list hash in the instance name keeps consumers for different address
			// lists apart within the process.
			consumer.setInstanceName(group + namesrvAddr.hashCode());
			consumer.subscribe(subject, TAG);
			consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
				for (MessageExt message : messages) {
					MsgFMessage reply = readReply(message.getBody());
					CompletableFuture<Serializable> waiting = WAITING.get(reply.getMsgId());
					if (waiting != null) {
						waiting.complete(reply.getBody());
					}
				}
				return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
			});
			consumer.start();
			// Put only after start succeeds, so a failed start is tried again by the next receive.
			CONSUMERS.put(group + namesrvAddr, consumer);
		}
	}

	private static MsgFMessage readReply(byte[] body) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Example: java.lang.String or a String[] matches but java.io.File does not, so
				// such a reply throws here and its waiting caller ends with the timeout.
				if (!REPLY_CLASSES.matcher(desc.getName()).matches()) {
					throw new InvalidClassException(desc.getName(), "回复消息中不允许的类");
				}
				return super.resolveClass(desc);
			}
		}) {
			return (MsgFMessage) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new SerializationException(e);
		}
	}

	@Override
	public String toString() {
		return "ConsumerModel[subject=" + subject + ",cluster=" + getClusterName() + ",url=" + getUrl() + ",tag=" + TAG + ",index=" + index + "]";
	}
}
