/*
 * Declares the producer-side ways to send MsgFMessage objects to a named destination: plain,
 * asynchronous with a CompletionListener for one message or a batch, ordered by a key, synchronous
 * with a Serializable result, and one-way.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.Serializable;
import java.util.List;

/*
  用于消息生产者
 */

public interface IMsgForProducer {
    void send(String destination, MsgFMessage message) throws Exception;

    void asyncSend(String destination, MsgFMessage message, CompletionListener callBack) throws Exception;

    /**
     * The batch variant takes a single CompletionListener for the whole list.
     */
    void asyncSend(String destination, List<MsgFMessage> messages, CompletionListener callBack) throws Exception;

    /**
     * 发送顺序消息
     *
     * @param destination
     * @param message
     * @param orderKey
     * @throws Exception
     */
    void sendOrderMsg(String destination, MsgFMessage message, String orderKey) throws Exception;

    Serializable syncSend(String destination, MsgFMessage message) throws Exception;

    /**
     * 单向发送，不进行回调处理
     * @param destination
     * @param message
     * @throws Exception
     */
    void sendOneway(String destination,MsgFMessage message) throws Exception;
}
