package com.zalrebex.zangj.screens.P2PConnection;

/**
 * A group conversation as it travels to another device: name, uid and comma-joined members.
 */
public class ZangiConversationP2P {

    private String name;
    private String uid;
    private String members;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }
}
