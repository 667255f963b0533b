/*
 * Transactional sender that holds messages until the transaction ends. send queues a wrapped
 * message, commit delivers the held messages and rollback drops them. sendMessageInTransaction
 * instead hands one message and a local-transaction executer to RocketMQ.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.MsgFMessageTX;

import java.util.List;

import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.SendResult;

/**
 * 事务消息发送者：send只缓存消息，commit时发送，rollback时丢弃
 */
public interface IMsgForTxProducerInner {

	void setUsed(Boolean used);

	void send(MsgFMessageTX message, CompletionListener completionListener) throws Exception;

	List<MsgFMessageTX> getMessage(String subject);

	void commit() throws Exception;

	void rollback() throws Exception;

	SendResult sendMessageInTransaction(MsgFMessage message, LocalTransactionExecuter executer) throws Exception;
}
