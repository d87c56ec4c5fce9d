package com.zalrebex.zangj.screens;

/**
 * Whether the shared media grid is on screen; its fragment clears it when destroyed.
 */
public class ScreenHelper {
    public static final ScreenHelper instance = new ScreenHelper();

    private volatile boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }
}
