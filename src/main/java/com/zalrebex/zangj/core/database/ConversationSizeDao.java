/*
 * Reads and writes one row per conversation in the t_c_size table, keyed by the t_c_size_jid
 * column, with image, video and file sizes. Each call opens the database through DatabaseHelper
 * using the Context given at construction. update changes the existing row first; only when no row
 * matched and insertMissing is set does it fall back to insert, which writes the new row id back
 * into the object. Exceptions are caught and logged, so a caller sees null or an unchanged table
 * instead.
 */
package com.zalrebex.zangj.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;

/**
 * Rows of t_c_size: the media sizes stored per conversation. Errors are logged, not thrown.
 */
public class ConversationSizeDao extends BaseDao<ConversationSize> {
    private static final String TAG = ConversationSizeDao.class.getSimpleName();
    private final Context context;

    public ConversationSizeDao(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the conversation has no row.
     */
    public ConversationSize findByJid(String jid) {
        // try-with-resources closes the cursor on every path, including when the ConversationSize
        // constructor throws; only the first matching row is read.
        try (Cursor cursor = DatabaseHelper.getReadableDatabase(context).query("t_c_size", null,
                "t_c_size_jid = ?", new String[]{jid}, null, null, null)) {
            return cursor.moveToFirst() ? new ConversationSize(cursor) : null;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return null;
        }
    }

    public void insert(ConversationSize size) {
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
            // written, so a failed insert leaves the id at -1.
            size.setId(DatabaseHelper.getWritableDatabase(context).insert("t_c_size", null, toContentValues(size)));
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Writes the sizes of the conversation's row; with insertMissing a conversation without one
     * gets it.
     */
    public void update(ConversationSize size, boolean insertMissing) {
        try {
            // The result is the number of rows changed; 0 means no row has this jid.
            int rows = DatabaseHelper.getWritableDatabase(context).update("t_c_size", toContentValues(size),
                    "t_c_size_jid = ?", new String[]{size.getJid()});
            if (rows == 0 && insertMissing) {
                insert(size);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * The id is never put, so SQLite assigns it on insert and update leaves it as it is.
     */
    private ContentValues toContentValues(ConversationSize size) {
        ContentValues values = new ContentValues();
        values.put("t_c_size_jid", size.getJid());
        values.put("t_c_images_size", size.getImagesSize());
        values.put("t_c_videos_size", size.getVideosSize());
        values.put("t_c_files_size", size.getFilesSize());
        return values;
    }
}
