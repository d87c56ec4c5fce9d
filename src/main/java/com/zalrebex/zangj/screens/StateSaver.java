/*
 * Callback through which a screen records a state code, a timestamp and a showAgain flag.
 */
package com.zalrebex.zangj.screens;

public interface StateSaver {
    void saveState(int state, long timestamp, boolean showAgain);
}
