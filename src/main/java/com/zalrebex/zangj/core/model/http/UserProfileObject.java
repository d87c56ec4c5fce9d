package com.zalrebex.zangj.core.model.http;

/** A user's profile as the server keeps it. Its fields are what the server sends. */
public class UserProfileObject {
}
