/*
 * Caches link previews for messages in table_links, read and updated by link URI and deleted by
 * message id or conversation jid. insert and update turn a LinkPreview into column values, storing
 * the URI status through getValue(), and getByUri rebuilds a LinkPreview from the first matching
 * row. A per-instance lock serialises the two targeted deletes and getByUri on one LinkDao object,
 * while insert, update and deleteAll run without it. The deletes catch and log failures, whereas
 * insert, update and getByUri let exceptions reach the caller.
 */
package com.zalrebex.zangj.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.links.LinkPreview;

public class LinkDao {
    private final String tag = LinkDao.class.getSimpleName();
    /**
     * Monitor private to this instance, so two LinkDao objects never block each other.
     */
    private final Object lock = new Object();

    public LinkDao(Context context) {
        this.context = context;
    }

    private Context context;

    public final String[] columns = {
            "table_links_msg_id",
            "table_links_conv_jid",
            "table_links_uri",
            "table_links_uri_status",
            "table_links_title",
            "table_links_description",
            "table_links_image_name",
    };

    public void deleteByMsgId(String msgId) {
        synchronized (lock) {
            // A null or empty id returns before the database is opened, so nothing is deleted.
            if (msgId == null || msgId.isEmpty())
                return;
            try {
                SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
                if (db == null)
                    return;
                String delQuery = "table_links_msg_id = ?";
                db.delete("table_links", delQuery, new String[]{msgId});
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }

    public void deleteByConvJid(String cJid) {
        synchronized (lock) {
            if (cJid == null || cJid.isEmpty())
                return;
            try {
                SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
                if (db == null)
                    return;
                String delQuery = "table_links_conv_jid = ?";
                // Removes the previews of every message in the conversation.
                db.delete("table_links", delQuery, new String[]{cJid});
            } catch (Exception e) {
                Logger.error(tag, e.getMessage());
            }
        }
    }


    /**
     * No lookup happens before inserting; whether a second row for the same URI is accepted
     * depends on the table's constraints.
     */
    public void insert(LinkPreview linkPreview) {
        SQLiteDatabase dab = DatabaseHelper.getWritableDatabase(context);
        dab.insert("table_links", null, toContentValues(linkPreview));
    }

    /**
     * Used by insert only; update builds its own values without the message id and conversation
     * jid.
     */
    private ContentValues toContentValues(LinkPreview linkPreview) {
        ContentValues values = new ContentValues();
        values.put("table_links_msg_id", linkPreview.getMsgId());
        values.put("table_links_conv_jid", linkPreview.getConvJid());
        values.put("table_links_uri_status", linkPreview.getUriStatus().getValue());
        values.put("table_links_uri", linkPreview.getUri());
        values.put("table_links_title", linkPreview.getTitle());
        values.put("table_links_description", linkPreview.getDescription());
        values.put("table_links_image_name", linkPreview.getImageName());
        return values;
    }

    public LinkPreview getByUri(String uri) {
        synchronized (lock) {
            LinkPreview linkPreview;
            Cursor cursor = null;
            if (uri != null) {
                try {
                    SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
                    if (db == null)
                        return null;

                    String where = "(table_links_uri = ?)";

                    cursor = db.query(
                            "table_links",  // The table to query
                            columns,             // The columns to return
                            where,              // The columns for the WHERE clause
                            new String[]{uri},       // The values for the WHERE clause
                            null,       // don't group the rows
                            null,        // don't filter by row groups
                            null          // The sort order
                    );

                    if (cursor == null)
                        return null;

                    linkPreview = null;
                    // Only the first row becomes a preview, so with several rows for one URI the
                    // rest are ignored.
                    if (cursor.moveToFirst()) {
                        linkPreview = fromCursor(cursor);
                    }
                } finally {
                    // The cursor is closed even when the query throws, and the exception then
                    // leaves the method once the lock is released.
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
                return linkPreview;
            }
            // A null URI skips the database entirely.
            linkPreview = null;
            return linkPreview;
        }
    }

    private LinkPreview fromCursor(Cursor cursor) {
        return new LinkPreview(cursor);
    }

    public void update(LinkPreview linkPreview) {
        SQLiteDatabase dab = DatabaseHelper.getWritableDatabase(context);

        ContentValues values = new ContentValues();

        values.put("table_links_uri", linkPreview.getUri());
        values.put("table_links_uri_status", linkPreview.getUriStatus().getValue());
        values.put("table_links_title", linkPreview.getTitle());
        values.put("table_links_description", linkPreview.getDescription());
        values.put("table_links_image_name", linkPreview.getImageName());

        // Rows are matched by URI and the URI column is rewritten with the same value, so the
        // message id and conversation jid keep what insert stored; every row sharing that URI gets
        // the new status, title, description and image name.
        dab.update("table_links", values, "table_links_uri=?", new String[]{String.valueOf(linkPreview.getUri())});
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db == null)
                return;
            // Empties the whole preview cache, catching and logging failures like the targeted
            // deletes.
            db.delete("table_links", null, null);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

}
