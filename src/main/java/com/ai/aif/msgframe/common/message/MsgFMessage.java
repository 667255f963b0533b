/*
 * Carries one message: a random id fixed at creation, string headers, a serializable body, a
 * filter tag and a send mode. The whole object, not just the body, is serialized into the RocketMQ
 * message body, so every field and the body itself must be serializable.
 */
package com.ai.aif.msgframe.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 消息对象：消息头、消息体及路由信息，整体序列化后作为RocketMQ消息体发送
 */
public class MsgFMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * UUID without dashes, giving 32 hex characters; the sender also uses it as the RocketMQ
	 * message key.
	 */
	private final String msgId = UUID.randomUUID().toString().replace("-", "");
	/**
	 * getHeaderMap returns this map directly, so callers can change headers in place.
	 */
	private final Map<String, String> headerMap = new HashMap<String, String>();
	private Serializable body;
	private String destination;
	private String filterTag;
	/**
	 * 0 by default, which means a synchronous send; 1 (SendMode.ONEWAY) sends one-way without
	 * waiting for a reply.
	 */
	private int sendMode;

	public MsgFMessage() {
	}

	public MsgFMessage(Serializable body) {
		this.body = body;
	}

	public String getMsgId() {
		return msgId;
	}

	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public String getHeaderAttribute(String name) {
		return headerMap.get(name);
	}

	public void setHeaderAttribute(String name, String value) {
		headerMap.put(name, value);
	}

	public Serializable getBody() {
		return body;
	}

	public void setBody(Serializable body) {
		this.body = body;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getFilterTag() {
		return filterTag;
	}

	public void setFilterTag(String filterTag) {
		this.filterTag = filterTag;
	}

	public int getSendMode() {
		return sendMode;
	}

	public void setSendMode(int sendMode) {
		this.sendMode = sendMode;
	}

	@Override
	public String toString() {
		return "MsgFMessage[msgId=" + msgId + ",destination=" + destination + ",filterTag=" + filterTag
				+ ",header=" + headerMap + ",body=" + body + "]";
	}
}
