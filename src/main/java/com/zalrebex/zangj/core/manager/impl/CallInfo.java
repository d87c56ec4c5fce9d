package com.zalrebex.zangj.core.manager.impl;

/** Details of the current call, as the media control reports them. */
public class CallInfo {
}
