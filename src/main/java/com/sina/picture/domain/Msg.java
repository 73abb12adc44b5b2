package com.sina.picture.domain;

/**
 * 服务器的回复: code 1 is success, anything else a failure; msg is the text for the user.
 */
public class Msg implements AutoType {

	private int code;
	private String msg;

	public Msg(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

}
