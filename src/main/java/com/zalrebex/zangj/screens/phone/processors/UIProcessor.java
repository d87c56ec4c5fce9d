package com.zalrebex.zangj.screens.phone.processors;

import com.zalrebex.zangj.core.events.ZangiUIEventArgs;

/**
 * A call screen that CallingFragmentActivity hands each call event of its session to.
 */
public interface UIProcessor {

    void processInviteEvent(ZangiUIEventArgs args);
}
