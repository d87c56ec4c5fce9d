/*
 * Reads and writes message_live_duration rows, each pairing a message id with a live duration
 * time, and rebuilds LiveDuration objects from cursors through the LiveDuration constructor.
 * insert stores the generated row id on the object, which getById can later look up. readDuration
 * lets a caller convert the current row of a cursor it already holds.
 */
package com.zalrebex.zangj.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.LiveDuration;

public class LiveDurationDao extends BaseDao<LiveDuration> {
    private static final String tag = LiveDurationDao.class.getSimpleName();
    private Context context;

    public final String[] columns = {
            "message_live_duration_id",
            "message_live_duration_msg_id",
            "message_live_duration_time",
    };

    public LiveDurationDao(Context context) {
        this.context = context;
    }

    public LiveDuration getById(long id) {
        LiveDuration duration = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null)
                return duration;

            // The numeric id is quoted, so id 5 gives message_live_duration_id='5'.
            String where = "message_live_duration_id='" + id + "'";

            cursor = db.query(
                    "message_live_duration",  // The table to query
                    columns,             // The columns to return
                    where,              // The columns for the WHERE clause
                    null,       // The values for the WHERE clause
                    null,       // don't group the rows
                    null,        // don't filter by row groups
                    null          // The sort order
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Every matching row is converted and the last one wins, so with duplicate ids
                    // the result is the row the cursor returns last.
                    do {
                        duration = cursorToDuration(cursor);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Null when no row matched, the database was missing or the query threw.
        return duration;
    }

    /**
     * The cursor must already point at a row; it is neither moved nor closed here.
     */
    public LiveDuration readDuration(Cursor cursor) {
        return cursorToDuration(cursor);
    }


    public void insert(LiveDuration liveDuration) {
        if (liveDuration == null)
            return;

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            values.put("message_live_duration_time", liveDuration.getLiveDurationTime());
            values.put("message_live_duration_msg_id", liveDuration.getMsgId());

            // db.insert returns -1 when the row is rejected, and that is still stored as the id;
            // exceptions are logged and leave the id as it was.
            long id = db.insert("message_live_duration", null, values);
            liveDuration.setId(id);

        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    private LiveDuration cursorToDuration(Cursor cursor) {
        return new LiveDuration(cursor);
    }

}
