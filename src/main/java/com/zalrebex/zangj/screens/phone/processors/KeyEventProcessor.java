package com.zalrebex.zangj.screens.phone.processors;

import android.view.KeyEvent;

/**
 * Handles a key press before the activity does; true when it was consumed.
 */
public interface KeyEventProcessor {

    boolean processKeyDown(int keyCode, KeyEvent event);
}
