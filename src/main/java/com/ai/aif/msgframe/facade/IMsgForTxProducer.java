/*
 * Facade for transactional sending. Messages given to send or sendOrderMsg wait for commit, and
 * commit and rollback each report their outcome as a boolean.
 */
package com.ai.aif.msgframe.facade;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.rmi.RemoteException;

/*
  用于事务消息生产者：send的消息在commit时发送，rollback时丢弃
 */
public interface IMsgForTxProducer {
    void send(String subject, MsgFMessage msg) throws MsgFrameClientException, RemoteException;

    void sendOrderMsg(String subject, MsgFMessage msg, String orderId) throws Exception;

    boolean commit() throws MsgFrameClientException;

    boolean rollback() throws MsgFrameClientException;
}
