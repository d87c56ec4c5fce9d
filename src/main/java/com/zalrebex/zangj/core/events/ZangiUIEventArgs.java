package com.zalrebex.zangj.core.events;

import android.os.Parcel;

import com.zalrebex.zangj.core.signal.ZangiAVSessionUI;

/**
 * A call event for the call screen: the session, what happened, the remote party, the phrase
 * (the event's extra info) and the session type.
 */
public class ZangiUIEventArgs extends ZangiEventArgs {

    /** The sender writes under one name and the call screen reads under the other. */
    public static final String EXTRA_UI_ARGS = "com.zalrebex.zangj.UI_EVENT_ARGS";
    public static final String EXTRA_UI_EVENT_ARGS = EXTRA_UI_ARGS;

    private final String sessionId;
    private final ZangiUIEventType eventType;
    private final String remoteParty;
    private final String phrase;
    private final int sessionType;

    public ZangiUIEventArgs(String sessionId, ZangiUIEventType eventType, String remoteParty, String phrase, int sessionType) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.remoteParty = remoteParty;
        this.phrase = phrase;
        this.sessionType = sessionType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ZangiUIEventType getEventType() {
        return eventType;
    }

    public String getPhrase() {
        return phrase;
    }

    /** The session as it stood at its last event, also once it is released. */
    public ZangiAVSessionUI getSessionUI() {
        return ZangiAVSessionUI.get(sessionId);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(remoteParty);
        dest.writeString(phrase);
        dest.writeInt(sessionType);
    }

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {
        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in.readString(), ZangiUIEventType.valueOf(in.readString()),
                    in.readString(), in.readString(), in.readInt());
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };
}
