/*
 * Mutable holder of one text string, which is null until setText runs.
 */
package com.zalrebex.zangj.model;

public class TextHolder {

	String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
