/*
 * Mutable message entry with its text, a read flag and a type field of type
 * ChatSettings.MuteState, all set through plain setters.
 */
package com.zalrebex.zangj.model;

import com.zalrebex.zangj.core.model.settings.ChatSettings;

public class MessageItem {

	String text;
	ChatSettings.MuteState type;
	boolean read;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ChatSettings.MuteState getType() {
		return type;
	}

	public void setType(ChatSettings.MuteState type) {
		this.type = type;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
