package com.zalrebex.zangj.core.contacts;

import java.util.Timer;

/** A named timer thread for the call and recording screens' timeouts. */
public class SafeTimer extends Timer {

    public SafeTimer(String name) {
        super(name);
    }
}
