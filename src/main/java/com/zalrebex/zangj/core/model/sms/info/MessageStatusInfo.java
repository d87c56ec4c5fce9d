/*
 * Plain data holder for one user's status on one message in a conversation: the message id, the
 * conversation jid, the user id, an integer status code and the time of that status.
 */
package com.zalrebex.zangj.core.model.sms.info;

public class MessageStatusInfo {

    private String convJid;
    private String msgId;
    private String userId;
    private int msgStatus;
    private long statusTime;

    /**
     * The message id comes first and the conversation jid second, in the opposite order to the
     * field declarations.
     */
    public MessageStatusInfo(String msgId, String conJid, String userId, int msgStatus, long statusTime) {
        this.msgId = msgId;
        this.convJid = conJid;
        this.userId = userId;
        this.msgStatus = msgStatus;
        this.statusTime = statusTime;
    }

    public String getConvJid() {
        return convJid;
    }

    public void setConvJid(String convJid) {
        this.convJid = convJid;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public long getStatusTime() {
        return statusTime;
    }

    public void setStatusTime(long statusTime) {
        this.statusTime = statusTime;
    }

    /**
     * Shows all five fields with msgId first; the status and time are printed without quotes.
     */
    @Override
    public String toString() {
        return "MessageStatusInfo{" +
                "msgId='" + msgId + '\'' +
                ", convJid='" + convJid + '\'' +
                ", userId='" + userId + '\'' +
                ", msgStatus=" + msgStatus +
                ", statusTime=" + statusTime +
                '}';
    }
}
