package com.zalrebex.zangj.screens.P2PConnection;

import b.a.a.a.a.c_2;

/**
 * A device found on the local network, with the name it announced.
 */
public class P2PPeerEntry {

    private final c_2 key;
    private final String name;

    public P2PPeerEntry(c_2 key, String name) {
        this.key = key;
        this.name = name;
    }

    public c_2 getKey() {
        return key;
    }

    public c_2 getPeer() {
        return key;
    }

    public String getName() {
        return name;
    }
}
