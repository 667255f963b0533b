/*
 * Sends messages to one topic on one cluster, either plainly or in order by a group code.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 某一集群上某一主题的消息发送者
 */
public interface IMsgForProducerInner {

	/** completionListener不为空时异步发送 */
	void send(MsgFMessage message, CompletionListener completionListener) throws Exception;

	/**
	 * Messages with the same groupCode are placed in the same queue.
	 */
	void sendOrderMsg(MsgFMessage message, String groupCode) throws Exception;
}
