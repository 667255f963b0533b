/*
 * Checked exception for client-side messaging failures, with or without a wrapped cause.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public MsgFrameClientException(String message) {
		super(message);
	}

	public MsgFrameClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
