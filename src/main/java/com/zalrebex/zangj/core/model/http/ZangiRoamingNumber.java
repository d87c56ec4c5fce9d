package com.zalrebex.zangj.core.model.http;

/** A roaming number of the account. Its fields are what the server sends. */
public class ZangiRoamingNumber {
}
