package com.zalrebex.zangj.core.manager.impl;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.SafeTimer;
import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.core.model.settings.ChatSettings;
import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteChangedType;
import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteState;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.transfer.MuteManager;
import com.zalrebex.zangj.core.transfer.SettingsService;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * The chats' settings: which conversations are muted and until when, kept in mute_items by the
 * conversation's jid. Each change is broadcast as MUTE_CHANGED. While started (the conversation
 * list is shown), a timed mute that runs out is removed and broadcast as unmuted.
 */
public class SettingsManager extends ManagerBase implements SettingsService, MuteManager {
    public static final String MUTE_CHANGED = "com.zalrebex.zangj.MUTE_CHANGED";
    public static final String MUTE_CHANGED_TYPE = "com.zalrebex.zangj.MUTE_CHANGED_TYPE";
    public static final String MUTE_CHANGED_CONVID = "com.zalrebex.zangj.MUTE_CHANGED_CONVID";
    private static final long EXPIRY_CHECK_PERIOD = 10 * 1000L;
    private static final long MINUTE = 60 * 1000L;
    /** How long each MuteState lasts, in the enum's order; MUTED_FOREVER has no end. */
    private static final long[] MUTE_DURATIONS = {0, 15 * MINUTE, 60 * MINUTE, 8 * 60 * MINUTE, 24 * 60 * MINUTE, 0};
    private static final SettingsManager INSTANCE = new SettingsManager();
    private SafeTimer expiryTimer;

    public static SettingsManager getInstance() {
        return INSTANCE;
    }

    private static SQLiteDatabase database() {
        return DatabaseHelper.getWritableDatabase(ZangiApplication.getContext());
    }

    /**
     * The engine's start leaves the expiry check to the conversation list.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public synchronized boolean start() {
        if (expiryTimer == null) {
            expiryTimer = new SafeTimer("mute-expiry");
            expiryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    unmuteExpired();
                }
            }, 0, EXPIRY_CHECK_PERIOD);
        }
        return true;
    }

    @Override
    public synchronized boolean stop() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
            expiryTimer = null;
        }
        return true;
    }

    /**
     * The conversation's mute row (mute_type, mute_time), empty when it has none.
     */
    private static Cursor muteRow(Conversation conversation) {
        return database().query("mute_items", new String[] {"mute_type", "mute_time"}, "mute_item_strid = ?", new String[] {conversation.getConversationJid()}, null, null, null);
    }

    /**
     * The conversation's mute and its end (0 for MUTED_FOREVER), NOT_MUTED when it has none.
     */
    public ChatSettings getChatSettings(Conversation conversation) {
        Cursor cursor = muteRow(conversation);
        try {
            return cursor.moveToFirst() ? new ChatSettings(MuteState.fromIndex(cursor.getInt(0)), cursor.getLong(1)) : new ChatSettings(MuteState.NOT_MUTED, 0);
        } finally {
            cursor.close();
        }
    }

    /**
     * A timed mute that has run out reads as NOT_MUTED.
     */
    @Override
    public MuteState getMuteState(Conversation conversation) {
        Cursor cursor = muteRow(conversation);
        try {
            if (!cursor.moveToFirst()) {
                return MuteState.NOT_MUTED;
            }
            MuteState muteState = MuteState.fromIndex(cursor.getInt(0));
            return new ChatSettings(muteState, cursor.getLong(1)).isMuted() ? muteState : MuteState.NOT_MUTED;
        } finally {
            cursor.close();
        }
    }

    /**
     * Mutes from now for the state's time, replacing an earlier mute; NOT_MUTED unmutes.
     */
    @Override
    public void mute(Conversation conversation, MuteState muteState) {
        if (muteState == null || muteState == MuteState.NOT_MUTED) {
            unmute(conversation);
            return;
        }
        long delta = MUTE_DURATIONS[muteState.ordinal()];
        Long conversationId = conversation.getId();
        ContentValues values = new ContentValues();
        values.put("mute_item_strid", conversation.getConversationJid());
        values.put("mute_item_convid", conversationId);
        values.put("mute_type", muteState.ordinal());
        values.put("mute_time", delta == 0 ? 0 : System.currentTimeMillis() + delta);
        values.put("mute_delta", delta);
        database().insertWithOnConflict("mute_items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        broadcast(MuteChangedType.MUTED, conversationId);
    }

    @Override
    public void unmute(Conversation conversation) {
        database().delete("mute_items", "mute_item_strid = ?", new String[] {conversation.getConversationJid()});
        broadcast(MuteChangedType.UNMUTED, conversation.getId());
    }

    /**
     * Removes the timed mutes that have run out, each broadcast as unmuted.
     */
    void unmuteExpired() {
        String[] now = {String.valueOf(System.currentTimeMillis())};
        List<Long> expired = new ArrayList<>();
        Cursor cursor = database().query("mute_items", new String[] {"mute_item_convid"}, "mute_time > 0 AND mute_time <= ?", now, null, null, null);
        try {
            while (cursor.moveToNext()) {
                expired.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        database().delete("mute_items", "mute_time > 0 AND mute_time <= ?", now);
        for (Long conversationId : expired) {
            broadcast(MuteChangedType.UNMUTED, conversationId);
        }
    }

    private static void broadcast(MuteChangedType type, Long conversationId) {
        Intent intent = new Intent(MUTE_CHANGED);
        intent.putExtra(MUTE_CHANGED_TYPE, type);
        intent.putExtra(MUTE_CHANGED_CONVID, conversationId != null ? conversationId : 0L);
        ZangiApplication.getContext().sendBroadcast(intent);
    }
}
