/*
 * Three web-info states, each carrying a fixed integer code from 0 to 2.
 */
package com.zalrebex.zangj.core.model.sms.webinfo;

public enum WebInfoState {
	NEED_TO_GET_INFO(0), WEB_INFO_IS_READY(1), BAD_URI(2);
	private int value;

	WebInfoState(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
