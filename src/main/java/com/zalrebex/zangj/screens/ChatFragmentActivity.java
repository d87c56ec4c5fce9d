/*
 * Lets a host hand out its current ConversationFragment to code that knows only this interface.
 */
package com.zalrebex.zangj.screens;

import com.zalrebex.zangj.screens.sms.ConversationFragment;

public interface ChatFragmentActivity {

    ConversationFragment getChatFragment();
}
