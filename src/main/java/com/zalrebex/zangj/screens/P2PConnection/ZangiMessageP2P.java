/*
 * A plain bean with a getter and setter for each field, carrying one message to another device.
 * toString prints only msgId, chat, from, msgType and time, and leaves out msg, data and the rest,
 * so a large base64 payload never reaches the string.
 */
package com.zalrebex.zangj.screens.P2PConnection;

/**
 * A message as it travels to another device (JSON); media content is in data, base64.
 */
public class ZangiMessageP2P {

    private String chat;
    private String from;
    private String to;
    private String msg;
    private String msgId;
    private String msgInfo;
    private String msgType;
    /**
     * Kept as an int rather than a boolean, and read and written as it stands by getIsRecived and
     * setIsRecived.
     */
    private int isRecived;
    private String seen;
    private String delivery;
    /**
     * Boxed, so the time can be null when never set, while fileSize, a primitive, is 0 when never
     * set.
     */
    private Long time;
    private long fileSize;
    private String data;

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getIsRecived() {
        return isRecived;
    }

    public void setIsRecived(int isRecived) {
        this.isRecived = isRecived;
    }

    public String getSeen() {
        return seen;
    }

    public void setSeen(String seen) {
        this.seen = seen;
    }

    public String getDelivery() {
        return delivery;
    }

    public void setDelivery(String delivery) {
        this.delivery = delivery;
    }

    /**
     * Returns null when no time was set, and unboxing that into a long would then throw a
     * NullPointerException.
     */
    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Any field that is null prints as "null", for example msgId=null.
        return "ZangiMessageP2P{msgId=" + msgId + ", chat=" + chat + ", from=" + from + ", msgType=" + msgType + ", time=" + time + "}";
    }
}
