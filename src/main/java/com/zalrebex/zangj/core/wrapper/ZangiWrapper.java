package com.zalrebex.zangj.core.wrapper;

import com.zalrebex.zangj.core.model.http.AudioProcessSettings;

/**
 * The JNI bridge to the engine, libzangicore.so, which ZangiEngine loads before the first call.
 * Every method is native. The engine answers on its own threads through the callbacks set here:
 * MessageCallback for chat events, PairCallback for httpRequest answers (under the request's key),
 * StatisticsListener for call statistics, and AVSession for call events.
 */
public class ZangiWrapper {

    public static native void init(String filesDir, String logDir);

    /** Returns 0 on success. */
    public static native int start(String host, int port, String user, String password, String sipDomain,
                                   String displayName, String model, String appVersion, String modelSdk,
                                   String client, String protocol, int serverType, int flags,
                                   AudioProcessSettings settings, int disablePN, int needCDA, int bkMode);

    /** Returns a positive value on success. */
    public static native int reconnect(int flag);

    /** Returns 0 on success. */
    public static native int unRegister(boolean disablePN);

    /** Returns 0 on success. */
    public static native int stop();

    public static native void onNetChange(int networkState);

    public static native void sendAudio(byte[] data, int timestamp);

    public static native int getAudioRate();

    public static native int initAudioProcess(int flag, int rate);

    public static native int destroyAudioProcess();

    public static native int sendVideo(byte[] data, int timestamp, int width, int height, int coderType);

    public static native void setRequestCallBack(PairCallback callback);

    /** The answer comes through the PairCallback under the same key; null when no server answered. */
    public static native void httpRequest(String key, String url, String jsonBody);

    public static native void setMsgCallBack(MessageCallback callback);

    public static native void setStatisticListener(StatisticsListener listener);

    /** The server's acknowledgement comes through the MessageCallback. */
    public static native void sendMessage(byte[] json, byte[] thumb);

    public static native void sendTyping(String json, boolean typing);

    public static native void requestUserStatus(String json);

    public static native void sendUserStatus(String json);

    /** Returns a positive value when the packet was taken. */
    public static native int sendMessageSeen(String json);

    public static native void sendDeliveryMessage(String json);

    public static native void messageProcessEnd(String msgId);

    public static native void sendChatGroupINFO(String json);

    public static native void sendCreateGroup(String json);

    public static native void sendLeaveFromGroup(String json);

    public static native void sendInviteMembersToJoinGroup(String json);

    public static native void sendChangeGroupName(String json);

    /** Call control for core.signal.AVSession; the call's events come back to AVSession.onCallEvent. */
    public static native void sendCall(String sessionId, String number, int callType, boolean callOut);

    public static native void answer(String sessionId);

    public static native void reject(String sessionId);

    public static native void hangUp(String sessionId);

    public static native void hold(String sessionId);

    public static native void resume(String sessionId);

    /** The engine's own state: calls and pending packets. */
    public static class State {
        /** Forgets every call; no event is sent for them. */
        public static native void reset();
    }
}
