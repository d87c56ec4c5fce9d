/*
 * Callbacks a host implements to receive a selected chat, back presses, and requests to toggle its
 * menu and search.
 */
package com.zalrebex.zangj.screens.sms;

import com.zalrebex.zangj.core.enums.SearchType;

interface ChatSelectionListener {
    void onChatSelected(String chatJig, boolean isConference, SearchType searchType);

    void onBackPressed();

    void setMenuEnabled(boolean enabled);

    void setSearchVisible(boolean visible);
}
