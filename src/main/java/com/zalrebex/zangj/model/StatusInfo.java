/*
 * Mutable status pair of an integer code and a message string; the code starts at 0 and the
 * message at null.
 */
package com.zalrebex.zangj.model;

public class StatusInfo {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
