package com.zalrebex.zangj.core.model.sms;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/** The JSON payload of a group operation. */
public class ZangiGroupChatJson {

    private String roomUid;
    private String title;

    /** The payload as JSON, or null when it cannot be written. */
    public static String toJsonString(ZangiGroupChatJson json) {
        try {
            return new ObjectMapper().writeValueAsString(json);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
