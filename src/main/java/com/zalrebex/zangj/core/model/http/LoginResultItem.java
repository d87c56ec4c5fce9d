package com.zalrebex.zangj.core.model.http;

/** The answer to a login. Its fields are what the server sends. */
public class LoginResultItem {
}
