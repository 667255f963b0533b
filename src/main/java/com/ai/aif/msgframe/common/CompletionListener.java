/*
 * Callback for an asynchronous send: one method reports success, the other reports the failure
 * with its exception.
 */
package com.ai.aif.msgframe.common;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 异步发送结果回调
 */
public interface CompletionListener {

	void onCompletion(MsgFMessage message);

	void onException(MsgFMessage message, Exception exception);
}
