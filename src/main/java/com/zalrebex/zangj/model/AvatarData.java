/*
 * Avatar record with a bitmap image, a name and an unread count, exposed only through getters.
 */
package com.zalrebex.zangj.model;

import android.graphics.Bitmap;

public class AvatarData {

	private Bitmap image;
	private String name;
	private int unreadCount;

	public String getName() {
		return name;
	}

	public Bitmap getImage() {
		return image;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

}
