/*
 * Buffers transactional messages in memory and only talks to the broker on commit. At that point
 * each buffered message is sent, in the order send added it, to its own realQueue, through a
 * selector when it has an order id. rollback just empties the buffer. sendMessageInTransaction
 * skips the buffer and sends one message to the constructor's topic with RocketMQ's transactional
 * producer, leaving the commit decision to the executer.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.IMsgForTxProducerInner;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;
import com.ai.aif.msgframe.producer.mq.rocketmq.api.TransactionCheckListenerImpl;
import com.asiainfo.msgframe.Clusters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.Message;

/**
 * 事务消息缓存：send只缓存，commit时按顺序发送到各消息的realQueue，rollback时丢弃
 */
public class RocketMQTxMsgForProducer implements IMsgForTxProducerInner {

	private final Clusters.Cluster cluster;
	private final String topic;
	private final List<MsgFMessageTX> messages = new ArrayList<MsgFMessageTX>();
	private Boolean used = Boolean.FALSE;

	public RocketMQTxMsgForProducer(Clusters.Cluster cluster, String topic) {
		this.cluster = cluster;
		this.topic = topic;
	}

	@Override
	public void setUsed(Boolean used) {
		this.used = used;
	}

	@Override
	public void send(MsgFMessageTX message, CompletionListener completionListener) {
		messages.add(message);
	}

	@Override
	public List<MsgFMessageTX> getMessage(String subject) {
		// A new list of the buffered messages whose subject equals the argument, in buffer order;
		// the buffer itself is not changed.
		List<MsgFMessageTX> result = new ArrayList<MsgFMessageTX>();
		for (MsgFMessageTX message : messages) {
			if (message.getSubject().equals(subject)) {
				result.add(message);
			}
		}
		return result;
	}

	/** 已发送的消息移出缓存，发送失败时缓存中只剩未发送的消息 */
	@Override
	public void commit() throws Exception {
		DefaultMQProducer producer = RocketMQMsgForProducer.producer(cluster);
		for (Iterator<MsgFMessageTX> iterator = messages.iterator(); iterator.hasNext();) {
			MsgFMessageTX message = iterator.next();
			Message msg = RocketMQMsgForProducer.toMessage(message.getRealQueue(), message.getMessage());
			// Messages without an order id take a plain send; otherwise the order id is handed to
			// ORDER_SELECTOR as its argument.
			if (message.getOrderId() == null) {
				producer.send(msg);
			} else {
				producer.send(msg, RocketMQMsgForProducer.ORDER_SELECTOR, message.getOrderId());
			}
			iterator.remove();
		}
	}

	@Override
	public void rollback() {
		messages.clear();
	}

	@Override
	public SendResult sendMessageInTransaction(MsgFMessage message, LocalTransactionExecuter executer) throws Exception {
		// A fresh check listener per call; the null argument means the executer gets no extra
		// argument.
		TransactionCheckListener checkListener = new TransactionCheckListenerImpl();
		return RocketMQTranMsgForProducer.producer(cluster, checkListener)
				.sendMessageInTransaction(RocketMQMsgForProducer.toMessage(topic, message), executer, null);
	}
}
