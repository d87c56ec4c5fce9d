package com.zalrebex.zangj.core.model.http;

/** The status of a server answer. */
public enum ServiceResultEnum {
    SUCCESS,
    FAILED
}
