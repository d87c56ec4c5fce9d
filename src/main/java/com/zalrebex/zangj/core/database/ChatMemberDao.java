/*
 * Stores group chat membership in table t_chat_members, one row per GroupMember, through the
 * shared DatabaseHelper connection. insert writes a member and copies the generated row id back
 * into it, and delete later matches on that id. getByChatUid looks a member up by chat uid and,
 * when none is stored, creates and inserts one, so this read can also write. Group-level reads and
 * deletes select rows by m_member_group_id, and every method catches its exceptions and logs them
 * instead of throwing.
 */
package com.zalrebex.zangj.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.GroupMember;

import java.util.ArrayList;
import java.util.List;

public class ChatMemberDao {
    private static final String tag = ChatMemberDao.class.getSimpleName();
    private Context context;

    /**
     * Projection passed to every query here, so GroupMember's cursor constructor receives rows
     * carrying these six columns.
     */
    public final String[] columns = {
            "m_id",
            "m_chatjid",
            "m_memberjid",
            "m_memberrole",
            "m_member_group_id",
            "m_member_chat_uid",
    };

    public ChatMemberDao(Context context) {
        this.context = context;
    }

    public void insert(GroupMember groupMember) {
        if (groupMember == null)
            return;

        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            ContentValues values = new ContentValues();

            values.put("m_chatjid", groupMember.getChatJid());
            values.put("m_member_group_id", groupMember.getGroupId());
            values.put("m_member_chat_uid", groupMember.getChatUid());
            values.put("m_memberrole", groupMember.getMemberRole());
            values.put("m_memberjid", groupMember.getMemberJid());

            // db.insert returns the new rowid, or -1 when SQLite rejects the row, and that value
            // is stored on the member either way; any exception, including one from a null
            // database, is logged and leaves the member's id as it was.
            long id = db.insert("t_chat_members", null, values);
            groupMember.setId(id);

            Logger.info("DB_INSERT_ID", "MEMBERS_INSERT_ID" + id);
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    /**
     * Returns true whenever the delete statement runs, whether or not a row matched; the id is
     * written into the clause, so a member with id 7 deletes where m_id = 7.
     */
    public boolean delete(GroupMember groupMember) {
        if (groupMember == null)
            return false;
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db == null)
                return false;
            db.delete("t_chat_members", "m_id = " + groupMember.getId(), null);
            return true;
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
            return false;
        }
    }

    public GroupMember getByChatUid(String uid) {
        GroupMember gm = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null)
                return gm;

            String where = "(m_member_chat_uid = ?)";

            // String.valueOf turns a null uid into the text null, which is then bound as the
            // argument.
            cursor = db.query(
                    "t_chat_members",  // The table to query
                    columns,           // The columns to return
                    where,            // The columns for the WHERE clause
                    new String[]{String.valueOf(uid)},     // The values for the WHERE clause
                    null,     // don't group the rows
                    null,      // don't filter by row groups
                    null              // The sort order
            );

            if (cursor != null) {
                // Only the first matching row is used; any further members with the same uid are
                // ignored.
                if (cursor.moveToFirst()) {
                    gm = new GroupMember(cursor);
                } else {
                    // not stored yet: create the member for this uid
                    gm = new GroupMember();
                    gm.setChatUid(uid);
                    // The new member has only its chat uid set, and insert fills in its row id, so
                    // a caller gets a stored member rather than null for an unknown uid.
                    insert(gm);
                }
            }

        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Null only when the database or cursor is missing or the query threw.
        return gm;
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                // Clears every member row of every group.
                db.delete("t_chat_members", null, null);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public void deleteByGroupId(Long groupId) {
        if (groupId == null)
            return;
        try {
            SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
            if (db != null) {
                // The id is quoted as text, so group 42 gives m_member_group_id = '42'.
                String query = "m_member_group_id = '" + groupId + "'";
                db.delete("t_chat_members", query, null);
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }
    }

    public List<GroupMember> getByGroupId(Long groupId) {
        List<GroupMember> list = new ArrayList<GroupMember>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            if (db == null)
                return list;
            // Same quoted form as deleteByGroupId; a null groupId becomes the text 'null' in the
            // clause.
            String where = "m_member_group_id='" + groupId + "'";
            cursor = db.query(
                    "t_chat_members",  // The table to query
                    columns,             // The columns to return
                    where,              // The columns for the WHERE clause
                    null,       // The values for the WHERE clause
                    null,       // don't group the rows
                    null,        // don't filter by row groups
                    null          // The sort order
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        GroupMember e = new GroupMember(cursor);
                        list.add(e);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // Always a list, empty when nothing matched or the query failed.
        return list;
    }
}
