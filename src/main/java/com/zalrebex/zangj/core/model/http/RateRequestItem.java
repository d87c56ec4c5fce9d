package com.zalrebex.zangj.core.model.http;

/** The call rates of a number. Its fields are what the server sends. */
public class RateRequestItem {
}
