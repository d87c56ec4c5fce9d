/*
 * Immutable holder of a session id, a UI event type, a media type and an extra string, flattened
 * into a Parcel so it can travel as an Intent extra. writeToParcel and CREATOR must agree on the
 * order: session id, event type name, media type name, extra info. Adding a field means changing
 * both in the same position.
 */
package com.zalrebex.zangj.core.events;

import android.os.Parcel;

import com.zalrebex.zangj.core.media.MediaType;

/** A call (invite) event of a session, as the native engine reports it. */
public class ZangiInviteEventArgs extends ZangiEventArgs {

    private final String sessionId;
    private final ZangiUIEventType eventType;
    private final MediaType mediaType;
    private final String extraInfo;

    public ZangiInviteEventArgs(String sessionId, ZangiUIEventType eventType, MediaType mediaType, String extraInfo) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.extraInfo = extraInfo;
    }

    public String getSessionId() {
        return sessionId;
    }

    public ZangiUIEventType getEventType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        // Enums travel as name() strings, so eventType and mediaType must be non-null here.
        dest.writeString(eventType.name());
        dest.writeString(mediaType.name());
        dest.writeString(extraInfo);
    }

    public static final Creator<ZangiInviteEventArgs> CREATOR = new Creator<ZangiInviteEventArgs>() {
        @Override
        public ZangiInviteEventArgs createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads happen in the order the
            // fields were written; valueOf throws for a name that is no constant of the enum.
            return new ZangiInviteEventArgs(in.readString(), ZangiUIEventType.valueOf(in.readString()),
                    MediaType.valueOf(in.readString()), in.readString());
        }

        @Override
        public ZangiInviteEventArgs[] newArray(int size) {
            return new ZangiInviteEventArgs[size];
        }
    };
}
