package com.zalrebex.zangj.interfaces;

import android.view.MenuItem;

import com.zalrebex.zangj.core.model.sms.Conversation;

import java.util.List;

/**
 * The list that a MenuListener's selection acts on: it hands out its rows and is told to redraw,
 * mute or update the selected conversations.
 */
public interface StickersPagerAdapter {
    void onDataChanged();

    void refreshSelection();

    List<Object> getCurrentItems();

    void onMuteList(List<Conversation> conversations);

    void onMoreMenuItem(MenuItem item);

    void updateConversations(List<Conversation> conversations, boolean isMessage);
}
