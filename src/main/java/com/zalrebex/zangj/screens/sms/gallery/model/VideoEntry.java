package com.zalrebex.zangj.screens.sms.gallery.model;

/**
 * One video of the device's gallery, by its file path.
 */
public class VideoEntry {
    public String path;

    public VideoEntry(String path) {
        this.path = path;
    }
}
