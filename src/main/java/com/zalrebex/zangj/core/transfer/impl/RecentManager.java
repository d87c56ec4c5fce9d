/*
 * Stores each call as a row of the recents table and reads the rows back grouped by number.
 * addRecent inserts or replaces a row and then broadcasts so the recents list refreshes.
 * getRecents keeps each number's latest start time. The deletes change only rows and send no
 * broadcast.
 */
package com.zalrebex.zangj.core.transfer.impl;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.core.manager.impl.ManagerBase;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.core.transfer.RecentService;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent calls of the recents table, one entry per number with its latest call, newest
 * first.
 */
public class RecentManager extends ManagerBase implements RecentService {
    private static final RecentManager INSTANCE = new RecentManager();

    public static RecentManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void addRecent(String callId, String number, long startTime, long endTime, boolean incoming) {
        ContentValues values = new ContentValues();
        values.put("call_id", callId);
        values.put("number", number);
        // status 1 marks an incoming call and 0 an outgoing one.
        values.put("status", incoming ? 1 : 0);
        values.put("startTime", startTime);
        values.put("endTime", endTime);
        // With CONFLICT_REPLACE, a row that breaks one of the table's uniqueness constraints is
        // deleted and this one inserted in its place, so the insert does not fail.
        database().insertWithOnConflict("recents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.UPDATE_RECENT_LIST_UI_KEY"));
    }

    private static SQLiteDatabase database() {
        return DatabaseHelper.getWritableDatabase(ZangiApplication.getContext());
    }

    /**
     * With missedOnly, only the calls that never connected (no end after their start).
     */
    @Override
    public List<RecentConversation> getRecents(boolean missedOnly) {
        List<RecentConversation> recents = new ArrayList<>();
        // The where clause filters before the grouping, so with missedOnly a number's date is its
        // latest missed call. Example: calls from A at 100 and 300 and from B at 200 give A with
        // 300 first, then B with 200.
        Cursor cursor = database().query("recents", new String[] {"number", "MAX(startTime)"},
                missedOnly ? "endTime IS NULL OR endTime <= startTime" : null, null, "number", null, "MAX(startTime) DESC");
        try {
            while (cursor.moveToNext()) {
                RecentConversation recent = new RecentConversation();
                recent.setNumber(cursor.getString(0));
                recent.setDate(cursor.getLong(1));
                recents.add(recent);
            }
        } finally {
            // Closed in finally so the cursor is released even when a read throws.
            cursor.close();
        }
        return recents;
    }

    @Override
    public void deleteRecentsByNumber(String number) {
        // The same value is matched against both columns, so the rows stored under either form of
        // the number are removed.
        database().delete("recents", "number = ? OR e164number = ?", new String[] {number, number});
    }

    @Override
    public void clearRecents() {
        // A null where clause deletes every row.
        database().delete("recents", null, null);
    }
}
