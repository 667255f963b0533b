/*
 * Wraps a message held in a transaction, together with the subject it was sent to and an order id.
 * As a MsgFMessage itself, the wrapper gets its own msgId, distinct from the wrapped message's id.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 事务中缓存的消息，提交时将原消息发送到realQueue
 */
public class MsgFMessageTX extends MsgFMessage {

	private static final long serialVersionUID = 1L;

	private final MsgFMessage message;
	private final String subject;
	private final String orderId;
	private boolean queueType;
	/**
	 * Null until setRealQueue is called; the constructor does not set it.
	 */
	private String realQueue;

	public MsgFMessageTX(MsgFMessage message, String subject, String orderId) {
		this.message = message;
		this.subject = subject;
		this.orderId = orderId;
	}

	public MsgFMessage getMessage() {
		return message;
	}

	public String getSubject() {
		return subject;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setQueueType(boolean queueType) {
		this.queueType = queueType;
	}

	public String getRealQueue() {
		return realQueue;
	}

	public void setRealQueue(String realQueue) {
		this.realQueue = realQueue;
	}

	@Override
	public String toString() {
		return "MsgFMessageTX[subject=" + subject + ",orderId=" + orderId + ",realQueue=" + realQueue + ",message=" + message + "]";
	}
}
