/*
 * Sends a message as a half message and ends its transaction later. The SendResult returned by
 * send is the handle that commitMessage or rollbackMessage takes.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import org.apache.rocketmq.client.producer.SendResult;

/**
 * half消息发送者：消息发送后不可见，按发送结果提交或回滚
 */
public interface IHalfMsgForProducer {

	SendResult send(String subject, MsgFMessage message) throws MsgFrameClientException;

	void commitMessage(SendResult sendResult) throws Exception;

	void rollbackMessage(SendResult sendResult) throws Exception;
}
