/*
 * Moves a message notification through an Intent by writing its seven fields to a Parcel and
 * rebuilding them in CREATOR. The text is held once, in body. getNumber falls back to the jid when
 * number is null, and setTitle writes the same field as setDisplayName.
 */
package com.zalrebex.zangj.core.model.sms;

import android.os.Parcel;
import android.os.Parcelable;

/** A message notification; Parcelable, as it travels in the notification's Intent. The message text is set as body and read as message or text. */
public class MsgNotification implements Parcelable {

    private long conversationId;
    private String jid;
    private String number;
    private String displayName;
    private String subtitle;
    private String body;
    private boolean group;

    public String getMessage() {
        return body;
    }

    public String getText() {
        return body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names: createFromParcel reads these back purely by position,
        // so adding, dropping or reordering a field here without the same change there shifts
        // every later value.
        dest.writeLong(conversationId);
        dest.writeString(jid);
        dest.writeString(number);
        dest.writeString(displayName);
        dest.writeString(subtitle);
        dest.writeString(body);
        // The flag goes as an int, true as 1 and false as 0; on reading, any non-zero value counts
        // as true.
        dest.writeInt(group ? 1 : 0);
    }

    public static final Creator<MsgNotification> CREATOR = new Creator<MsgNotification>() {
        @Override
        public MsgNotification createFromParcel(Parcel in) {
            // The class declares no constructor, so the implicit empty one is used and each field
            // is then filled directly.
            MsgNotification n = new MsgNotification();
            n.conversationId = in.readLong();
            n.jid = in.readString();
            n.number = in.readString();
            n.displayName = in.readString();
            n.subtitle = in.readString();
            n.body = in.readString();
            n.group = in.readInt() != 0;
            return n;
        }

        @Override
        public MsgNotification[] newArray(int size) {
            return new MsgNotification[size];
        }
    };

    public long getConversationId() {
        return conversationId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /** The number of the notification's call action; a chat's notification has its jid. */
    public String getNumber() {
        return number != null ? number : jid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The sender's name as the message service resolves it: the display name. */
    public void setTitle(String title) {
        this.displayName = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
