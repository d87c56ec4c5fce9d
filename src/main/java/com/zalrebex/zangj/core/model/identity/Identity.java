package com.zalrebex.zangj.core.model.identity;

/** The account's identity, with the state of its password. */
public class Identity {

    private int passwordStatus;

    public int getPasswordStatus() {
        return passwordStatus;
    }
}
