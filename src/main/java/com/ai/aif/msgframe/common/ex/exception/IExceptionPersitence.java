/*
 * Handles a message whose send failed, given the center name, the topic and the error; the handler
 * may itself throw.
 */
package com.ai.aif.msgframe.common.ex.exception;

import com.ai.aif.msgframe.common.message.MsgFMessage;

/**
 * 发送失败消息的处理接口，实现类在msgframe.xml的persistence/exceptionPersistence@producerExceptionClass中配置
 */
public interface IExceptionPersitence {

	void processException(MsgFMessage message, String centerName, String topic, Throwable ex) throws Exception;
}
