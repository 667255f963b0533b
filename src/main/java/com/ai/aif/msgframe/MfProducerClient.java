/*
 * Producer facade that forwards each send variant to one MfProducerInner built in the constructor,
 * while getInstance returns a single shared instance created lazily. Only sendOneway changes the
 * message before delegating, and the list overload of asyncSend sends its messages one by one.
 */
package com.ai.aif.msgframe;

import com.ai.aif.msgframe.common.CompletionListener;
import com.ai.aif.msgframe.common.message.MsgFMessage;
import com.ai.aif.msgframe.common.message.SendMode;
import com.ai.aif.msgframe.facade.IMsgForProducer;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * @description: 消息生产者功能类
 */
public class MfProducerClient implements IMsgForProducer {

	private static final  Logger log = LoggerFactory.getLogger( MfProducerClient.class );
	
	private MfProducerInner mfProducerInner;
	
	public MfProducerClient(){
		mfProducerInner = new MfProducerInner();
	}

	@Override
	public void send(String subject , final MsgFMessage message) throws Exception {
		// Uses the same inner send as asyncSend, passing null in place of a listener.
		mfProducerInner.send(subject, message, null);
	}

	@Override
	public Serializable syncSend(String subject , MsgFMessage message) throws Exception {
		return mfProducerInner.syncSend( subject , message );
	}

	@Override
	public void sendOrderMsg(String subject , final MsgFMessage message , String groupCode) throws Exception {
		mfProducerInner.sendOrderMsg(subject , message,groupCode);
	}
	
	/**
	 * The JVM initialises this holder class only on the first getInstance call, so the instance is
	 * built lazily and exactly once, even across threads.
	 */
	private static class LazyHolder{
		private static final IMsgForProducer INSTANCE = new MfProducerClient();
	}
	
	public static final IMsgForProducer getInstance() {
		return LazyHolder.INSTANCE;
	}

	@Override
	public void sendOneway(String subject, MsgFMessage message) throws Exception {
		// The mode is set on the caller's own message object, so it stays ONEWAY if that object is
		// sent again.
		message.setSendMode(SendMode.ONEWAY.getValue());
		mfProducerInner.sendOneway(subject, message);
	}

	@Override
	public void asyncSend(String subject, MsgFMessage message, CompletionListener completionListener)
			throws Exception {
		mfProducerInner.send(subject, message, completionListener);
}

	@Override
	public void asyncSend(String subject, List<MsgFMessage> messageList, CompletionListener completionListener)
			throws Exception {
		// Each message is sent separately with the same shared listener; an empty list sends
		// nothing, and an exception ends the loop after earlier messages were already sent.
		for (MsgFMessage message:messageList) {
			mfProducerInner.send(subject, message, completionListener);
		}
		
	}

}
