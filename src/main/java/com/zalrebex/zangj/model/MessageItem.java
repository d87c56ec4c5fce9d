package com.zalrebex.zangj.model;

import com.zalrebex.zangj.core.model.chat.ChatSettings;

public class MessageItem {

	String text;
	ChatSettings.Type type;
	/**
	 * Defaults to false, so items start unread. Type stays null until setType is called.
	 */
	boolean read;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public ChatSettings.Type getType() {
		return type;
	}

	public void setType(ChatSettings.Type type) {
		this.type = type;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
