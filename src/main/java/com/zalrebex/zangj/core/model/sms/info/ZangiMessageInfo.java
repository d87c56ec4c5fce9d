/*
 * Holds per-message display data for a message id: a link flag, a smile flag and two widths. It
 * can be filled from a database cursor row, and reset marks every value as -1.
 */
package com.zalrebex.zangj.core.model.sms.info;

import android.database.Cursor;

import java.io.Serializable;

public class ZangiMessageInfo implements Serializable {

	private long id;
	private int hasLink;
	private String msgId;
	private float width;
	private float lWidth;
	private int hasSmile;
	

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public int getHasLink() {
		return hasLink;
	}

	public void setHasLink(int hasLink) {
		this.hasLink = hasLink;
	}
	
	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}
	
	public float getlWidth() {
		return lWidth;
	}

	public void setlWidth(float lWidth) {
		this.lWidth = lWidth;
	}

	public int getHasSmile() {
		return hasSmile;
	}

	/**
	 * Stores -1 instead of the given value whenever msgId is still null, so msgId must be set
	 * first; the cursor constructor sets it before this call.
	 */
	public void setHasSmile(int hasSmile) {
		if(msgId == null){
			this.hasSmile = -1;
		}
		else {
			this.hasSmile = hasSmile;
		}
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public ZangiMessageInfo(){
		
	}
	
	/**
	 * Both widths are read with getInt and then widened to float.
	 */
	public ZangiMessageInfo(Cursor c) {
		int idInx = c.getColumnIndex("messageInfo_id");
		int hasLinkIdx = c.getColumnIndex("zangiMessageInfo_hasLink");
		int hasSmileIdx = c.getColumnIndex("zangiMessageInfo_hasSmile");
		int msgIdIdx = c.getColumnIndex("zangiMessage_id");
		int widthIdx = c.getColumnIndex("zangiMessageInfo_width");
		int lWidthIdx = c.getColumnIndex("zangimessageInfo_lWidth");
		
		setId(c.getInt(idInx));
		setMsgId(c.getString(msgIdIdx));
		setHasLink(c.getInt(hasLinkIdx));
		setHasSmile(c.getInt(hasSmileIdx));
		setWidth(c.getInt(widthIdx));
		setlWidth(c.getInt(lWidthIdx));
	}

	/**
	 * Sets every flag and width to -1 and then attaches messageId directly; because setHasSmile
	 * runs first, hasSmile ends up -1 either way.
	 */
	public void reset(String messageId) {
		this.setHasLink(-1);
		this.setHasSmile(-1);
		this.setlWidth(-1);
		this.setWidth(-1);
		this.msgId = messageId;
	}
	
	@Override
	public String toString() {
		return "ZangiMessageInfo{" + "id='" + id + '\'' + ", hasLink='" + hasLink + '\'' + ", msgId='"
				+ msgId + '\'' + ", width='" + width + '\'' + ", lWidth='" + lWidth + '\'' + ", hasSmile=" + hasSmile + '}';
	}
}
