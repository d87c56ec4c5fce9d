package com.zalrebex.zangj.core.model.http;

/** A user's profile as the server keeps it. Its fields are what the server sends. */
public class UserProfileObject {

    private String fName;
    private String lName;
    private String img;

    public String getfName() {
        return fName;
    }

    public String getlName() {
        return lName;
    }

    public String getImg() {
        return img;
    }
}
