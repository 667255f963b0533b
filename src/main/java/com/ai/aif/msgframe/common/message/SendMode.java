/*
 * Send modes, matched by int value against MsgFMessage.sendMode; only one-way is named.
 */
package com.ai.aif.msgframe.common.message;

/**
 * 消息发送方式，未设置时为同步发送
 */
public enum SendMode {

	ONEWAY(1);

	private final int value;

	SendMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
