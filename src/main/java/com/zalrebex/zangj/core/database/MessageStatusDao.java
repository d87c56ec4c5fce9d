/*
 * Tracks per-recipient message status in t_msg_status, one row per message id and user id, and
 * announces every insert and update with a broadcast intent. Lookups return MessageStatusInfo
 * objects built by fromCursor, either the single row for a message and user or all rows of a
 * message with one status in time order. update only changes a row already stored for the same
 * message and user and never creates one. A per-instance lock wraps getByMsgAndUser, insert and
 * update, while the status-filtered query and both deletes run outside it.
 */
package com.zalrebex.zangj.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {
    private final String tag = MessageStatusDao.class.getSimpleName();
    /**
     * Held by getByMsgAndUser, insert and update only, and private to this instance.
     */
    private final Object lock = new Object();

    public MessageStatusDao(Context context) {
        this.context = context;
    }

    private Context context;

    /**
     * Projection for both queries; fromCursor finds each column by name, so the order here does
     * not matter.
     */
    public final String[] columns = {
            "t_msg_status_conv_jid",
            "t_msg_status_msg_id",
            "t_msg_status_user_id",
            "t_msg_status_msg_status",
            "t_msg_status_time",
    };


    public List<MessageStatusInfo> getByMsgIdAndStatus(String msgId, int status) {
        List<MessageStatusInfo> msgList = new ArrayList<>();
        if (msgId != null) {
            Cursor cursor = null;
            try {
                SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
                // Returns null when the database or cursor is unavailable but an empty list when
                // msgId is null or nothing matched, so callers must handle both.
                if (db == null)
                    return null;

                // status is an int and goes into the clause directly, e.g. status 3 gives
                // t_msg_status_msg_status = 3, while msgId is bound as an argument.
                String where = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + status + ")";

                // Ordered by t_msg_status_time ascending, the SQL default, so the earliest status
                // comes first.
                cursor = db.query(
                        "t_msg_status",
                        columns,
                        where,
                        new String[]{msgId},
                        null,
                        null,
                        "t_msg_status_time");

                if (cursor == null)
                    return null;

                if (cursor.moveToFirst()) {
                    do {
                        MessageStatusInfo e = fromCursor(cursor);
                        msgList.add(e);
                    } while (cursor.moveToNext());
                }

            } finally {
                // There is no catch here: query exceptions propagate after the cursor is closed.
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }
        return msgList;
    }

    public MessageStatusInfo getByMsgAndUser(String msgId, String userId) {
        synchronized (lock) {
            // A null or empty value on either side returns null without opening the database.
            if (TextUtils.isEmpty(msgId) || TextUtils.isEmpty(userId))
                return null;

            Cursor cursor = null;

            MessageStatusInfo statusInfo = null;
            try {
                SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
                if (db == null)
                    return null;

                String where = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";

                cursor = db.query(
                        "t_msg_status",
                        columns,
                        where,
                        new String[]{msgId, userId},
                        null,
                        null,
                        null);


                if (cursor == null)
                    return null;

                // Only the first row for the message and user is used.
                if (cursor.moveToFirst()) {
                    statusInfo = fromCursor(cursor);
                }

            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            return statusInfo;
        }
    }


    public void insert(MessageStatusInfo messageStatusInfo) {
        synchronized (lock) {
            try {
                Logger.debug(tag, "__MSG_STATUS_INFO__  insert()  info = " + messageStatusInfo.toString());
                SQLiteDatabase dab = DatabaseHelper.getWritableDatabase(context);
                // db.insert reports a rejected row as -1 instead of throwing, so the event 0
                // broadcast is sent in that case too; only an exception skips it.
                dab.insert("t_msg_status", null, toContentValues(messageStatusInfo));
                // 0: status inserted
                broadcastStatusChange(messageStatusInfo.getConvJid(), messageStatusInfo.getMsgId(), 0);
            } catch (Exception e) {
                Logger.error(tag, "__MSG_STATUS_INFO__  insert()  e = " + e.toString());
            }
        }
    }

    private ContentValues toContentValues(MessageStatusInfo messageStatusInfo) {
        ContentValues values = new ContentValues();
        values.put("t_msg_status_msg_id", messageStatusInfo.getMsgId());
        values.put("t_msg_status_conv_jid", messageStatusInfo.getConvJid());
        values.put("t_msg_status_user_id", messageStatusInfo.getUserId());
        values.put("t_msg_status_msg_status", messageStatusInfo.getMsgStatus());
        values.put("t_msg_status_time", messageStatusInfo.getStatusTime());
        return values;
    }

    private MessageStatusInfo fromCursor(Cursor cursor) {
        // Columns are looked up by name on each call, so any projection holding these five works;
        // a missing column gives index -1 and the getter then fails.
        int index = cursor.getColumnIndex("t_msg_status_msg_id");
        int index2 = cursor.getColumnIndex("t_msg_status_conv_jid");
        int index3 = cursor.getColumnIndex("t_msg_status_user_id");
        int index4 = cursor.getColumnIndex("t_msg_status_msg_status");
        int index5 = cursor.getColumnIndex("t_msg_status_time");
        String msgId = cursor.getString(index);
        String convJid = cursor.getString(index2);
        String userId = cursor.getString(index3);
        int msgStatus = cursor.getInt(index4);
        long time = cursor.getLong(index5);
        return new MessageStatusInfo(msgId, convJid, userId, msgStatus, time);
    }

    public void update(MessageStatusInfo messageStatusInfo) {
        synchronized (lock) {
            try {
                Logger.debug(tag, "__MSG_STATUS_INFO__  update()  info = " + messageStatusInfo.toString());
                SQLiteDatabase dab = DatabaseHelper.getWritableDatabase(context);
                String query = "t_msg_status_msg_id=? and t_msg_status_user_id=?";
                // All five columns are rewritten, including the match keys, and String.valueOf
                // turns a null id into the text null for matching; the event 1 broadcast follows
                // whether or not a row changed.
                dab.update("t_msg_status", toContentValues(messageStatusInfo), query,
                        new String[]{String.valueOf(messageStatusInfo.getMsgId()), String.valueOf(messageStatusInfo.getUserId())});
                // 1: status updated
                broadcastStatusChange(messageStatusInfo.getConvJid(), messageStatusInfo.getMsgId(), 1);
            } catch (Exception e) {
                Logger.error(tag, "__MSG_STATUS_INFO__  update()  e = " + e.toString());
            }
        }
    }

    public void deleteByMsgId(String msgId) {
        // Null or empty ids return before any database work, as in deleteByConvJid.
        if (msgId == null || msgId.isEmpty())
            return;
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db == null)
                return;
            String delQuery = "t_msg_status_msg_id = ?";
            // count is the number of rows removed, logged for debugging only.
            int count = db.delete("t_msg_status", delQuery, new String[]{msgId});
            Logger.debug(tag, "__MSG_STATUS_INFO__deleteMessageStatusInfo() count = " + count);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public void deleteByConvJid(String cJid) {
        if (cJid == null || cJid.isEmpty())
            return;
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db == null)
                return;
            String delQuery = "t_msg_status_conv_jid = ?";
            int count = db.delete("t_msg_status", delQuery, new String[]{cJid});
            Logger.debug(tag, "__MSG_STATUS_INFO__deleteConversationMessageStatusInfo() count = " + count);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * The event code (0 after insert, 1 after update), conversation jid and message id travel as
     * extras under fixed keys, and the intent goes out through the stored context.
     */
    private void broadcastStatusChange(String cJid, String msgId, int event) {
        Intent intent = new Intent("com.zalrebex.zangj.GROUP_MSG_STATUS_CHANGE");
        intent.putExtra("com.zalrebex.zangj.MSG_STATUS_TYPE", event);
        intent.putExtra("com.zalrebex.zangj.c_jid", cJid);
        intent.putExtra("com.zalrebex.zangj.msg_id", msgId);
        context.sendBroadcast(intent);
    }

}
