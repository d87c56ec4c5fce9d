package com.zalrebex.zangj.core;

import java.nio.charset.Charset;

/**
 * A chat event from the engine (ZangiWrapper), handed to MessageCallback.onMessageEvent. The engine
 * builds it with the names of the EventType and InstMessageType constants and the packet's UTF-8
 * JSON; the instant-message type is null for events that have none.
 */
public class MessageEvent {

    private final EventType eventType;
    private final InstMessageType instMessageType;
    private final String message;
    private final byte[] byteData;

    public MessageEvent(String eventType, String instMessageType, byte[] message, byte[] byteData) {
        this.eventType = EventType.valueOf(eventType);
        this.instMessageType = instMessageType == null ? null : InstMessageType.valueOf(instMessageType);
        this.message = new String(message, Charset.forName("UTF-8"));
        this.byteData = byteData;
    }

    public EventType getEventType() {
        return eventType;
    }

    public InstMessageType getInstMessageType() {
        return instMessageType;
    }

    /** The packet's JSON text. */
    public String getMessage() {
        return message;
    }

    /** The picture sent with the packet, or null. */
    public byte[] getByteData() {
        return byteData;
    }
}
