/*
 * Checked exception holding a message and an optional extra string, which stays null with the
 * one-argument constructor.
 */
package com.sina.picture.error;

/**
 * 统一异常
 */
public class AutoException extends Exception {

	private static final long serialVersionUID = 1L;

	private String mExtra;

	public AutoException(String detailMessage) {
		super(detailMessage);
	}

	public AutoException(String detailMessage, String extra) {
		super(detailMessage);
		this.mExtra = extra;
	}

	public String getExtra() {
		return mExtra;
	}

}
