/*
 * Answers broker check-backs for unfinished half messages. It logs the message id and keys and
 * returns UNKNOW, so the outcome rests on an explicit commit or rollback.
 */
package com.ai.aif.msgframe.producer.mq.rocketmq.api;

import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事务状态回查：只由提交或回滚决定，回查一律答未知
 */
public class TransactionCheckListenerImpl implements TransactionCheckListener {

	private static final Logger LOG = LoggerFactory.getLogger(TransactionCheckListenerImpl.class);

	@Override
	public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
		LOG.info("事务消息回查,msgId=" + msg.getMsgId() + ",keys=" + msg.getKeys() + ",状态未知");
		// UNKNOW leaves the message pending for a later check instead of committing or discarding
		// it.
		return LocalTransactionState.UNKNOW;
	}
}
