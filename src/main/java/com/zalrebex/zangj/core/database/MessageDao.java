/*
 * Reads and writes rows of the SQLite "message" table and converts them to and from ZangiMessage
 * objects. Read methods get a database from DatabaseHelper.readDatabase, run either query() with a
 * column list or raw SQL with a join, walk the cursor into a list, and close the cursor in a
 * finally block. Write methods use DatabaseHelper.writeDatabase or a database passed in by the
 * caller, and build ContentValues either field by field or through buildContentValues. Most errors
 * are caught and logged through Logger, so callers get an empty list, null, zero or an unchanged
 * table instead of an exception. Many list readers query newest first and insert each row at index
 * 0, which hands callers oldest-first lists.
 */
package com.zalrebex.zangj.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.TimingLogger;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.AppResources;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.enums.FileExtensionType;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.core.enums.SearchType;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.links.LinkPreview;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the Context and three column lists, so one instance serves any number of calls. Every
 * cursor opened here is closed before the method returns. This class never calls close on the
 * SQLiteDatabase objects it gets or receives.
 */
public class MessageDao {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private final static String TAG = MessageDao.class.getSimpleName();

    /**
     * Projection passed to query() wherever a full ZangiMessage is built from the plain message
     * table. The rawQuery paths use SELECT * with a join instead, so there the
     * ZangiMessage(Cursor) constructor sees the joined table's columns as well.
     */
    public final String[] allColumns;
    /**
     * Eight-column projection that stays public for callers; the queries in this class use
     * allColumns or their own lists.
     */
    public final String[] summaryColumns;
    /**
     * Projection for the zibil_conversations table read in getConversationList. Its names, such as
     * "_id" and "message", differ from the message table's names, and fromCursorFull looks up
     * exactly these names.
     */
    public final String[] conversationColumns;
    /**
     * Used both to reach the database through DatabaseHelper and to load preview strings in
     * getMessagePreviewText.
     */
    private Context context;

    {
        // The column arrays are filled in an instance initializer, which runs before the
        // constructor body, so they are set before any method can be called.
        allColumns = new String[]{
                "message_id",
                "chatWith",
                "date",
                "msgFrom",
                "msgTo",
                "message_msg",
                "extra",
                "info",
                "type",
                "file_size",
                "file_duration",
                "msgId",
                "relID",
                "message_edit",
                "isDelivered",
                "isIncoming",
                "isUnread",
                "status",
                "isGroup",
                "seen",
                "seenDelivered",
                "conv_id",
                "msg_file_transfer_id",
                "msg_byte_data",
                "msg_calulation_info",
                "msg_Live_duration",
                "reply_message_id",
                "need_to_download"
        };
        summaryColumns = new String[]{
                "message_id",
                "type",
                "file_size",
                "msgId",
                "relID",
                "msg_byte_data",
                "isIncoming",
                "msg_Live_duration",
        };

        conversationColumns = new String[]{
                "_id",
                "msgId",
                "date",
                "chatWith",
                "msgFrom",
                "msgTo",
                "message",
                "extra",
                "info",
                "type",
                "file_size",
                "file_duration",
                "isDelivered",
                "isUnread",
                "status",
                "isIncoming",
                "isGroup",
                "seen",
                "seenDelivered"
        };
    }

    public MessageDao(Context context) {
        this.context = context;
    }

    /**
     * Wraps the ZangiMessage(Cursor) constructor, which reads the current row; the caller must
     * already have moved the cursor onto a valid row.
     */
    private ZangiMessage fromCursor(Cursor c) {
        return new ZangiMessage(c);
    }

    /**
     * Returns one page of a chat, leaving out message types 23 and 22, joined with message_info so
     * that the calculation-info columns come along; a LEFT OUTER JOIN keeps messages that have no
     * info row. Rows are fetched newest first and each is inserted at index 0, so the page comes
     * back oldest first: rows dated 30, 20, 10 become [10, 20, 30]. A null chatWith returns null;
     * a database error returns whatever was collected so far.
     */
    public List<ZangiMessage> getRecentMessages(String chatWith, int count, int offset) {
        if (chatWith == null) return null;

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            // SQLite's "LIMIT offset,count" form: offset 40 and count 20 give "LIMIT 40,20", which
            // skips the 40 newest rows and returns the next 20. Both ints are concatenated into
            // the SQL rather than bound.
            String limit = offset + "," + count;
            if (db != null) {
                TimingLogger timingLogger = new TimingLogger("asd", "pf -> getMessages");
                // Bound in order to the three placeholders: the chat id, then the two excluded
                // type values.
                String[] args = {chatWith, String.valueOf(23), String.valueOf(22)};
                String WHERE_CLAUSE =
                        "SELECT * FROM message" +
                                " " + "LEFT OUTER JOIN message_info" +
                                " ON msg_calulation_info = messageInfo_id" +
                                " " + "WHERE (" +
                                "chatWith = ? AND " +
                                "type != ? AND "
                                + "type != ?) " +

                                "ORDER BY " +
                                "date" +
                                " DESC " + " " +
                                "LIMIT " + limit;
                c = db.rawQuery(WHERE_CLAUSE, args);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Returns every message row of every chat except type 2, built through allColumns. No ORDER BY
     * is given, so the list follows the cursor's order, and rows are appended rather than
     * prepended.
     */
    public List<ZangiMessage> getAllMessages() {
        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                String WHERE_CLAUSE = "(type != 2)";

                c = db.query("message", allColumns, WHERE_CLAUSE, null, null, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(new ZangiMessage(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Collects messages of types 1, 19, 20, 4 and 2 from all chats, joined with
     * message_live_duration through msg_Live_duration so that each row carries its live-duration
     * columns. The LEFT OUTER JOIN keeps messages that have no such row. Without an ORDER BY, the
     * order is whatever SQLite returns, reversed by the insert at index 0.
     */
    public List<ZangiMessage> getLiveMessages() {
        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                // Five values bound by position to the five "type = ?" terms below; adding a type
                // needs both a value here and another term in the SQL.
                String[] args = {
                        String.valueOf(1),
                        String.valueOf(19),
                        String.valueOf(20),
                        String.valueOf(4),
                        String.valueOf(2)
                };
                String WHERE_CLAUSE =
                        "SELECT * FROM message" +
                                " " + "LEFT OUTER JOIN message_live_duration" +
                                " ON msg_Live_duration = message_live_duration_id" +
                                " " + "WHERE (" +
                                "type = ? or "
                                + "type = ? or "
                                + "type = ? or "
                                + "type = ? or "
                                + "type = ?)";
                c = db.rawQuery(WHERE_CLAUSE, args);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Loads a chat's messages whose message_id is at least id, joined with message_info, fetched
     * by date descending and then reversed to oldest first. A null toUser returns null. A negative
     * id skips the fallback, so the joined query's rows are returned as they are. offset only
     * shapes the fallback query, while limit also sets the row count below which the fallback
     * runs.
     */
    public List<ZangiMessage> getMessagesFromId(String toUser, int limit, int offset, long id) {
        if (toUser == null) return null;
        List<ZangiMessage> messages = new ArrayList<>();

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = DatabaseHelper.readDatabase(context);
            String LIMIT_CLAUSE = null;
            if (id < 0) {
                LIMIT_CLAUSE = offset + "," + limit;
            }
            if (db != null) {
                // TimingLogger writes its splits only when the "asd" tag is loggable at VERBOSE;
                // otherwise dumpToLog does nothing.
                TimingLogger timingLogger = new TimingLogger("asd", "pf -> getMessages");
                timingLogger.addSplit("A");
                String[] args = {toUser, String.valueOf(id)};
                String WHERE_CLAUSE =
                        "SELECT * FROM message" +
                                " " + "LEFT OUTER JOIN message_info" +
                                " ON msg_calulation_info = messageInfo_id" +
                                " " + "WHERE (" +
                                "chatWith = ? AND "
                                + "message_id>= ? )" +
                                " ORDER BY " +
                                "date" +
                                " DESC ";
                c = db.rawQuery(WHERE_CLAUSE, args);
                timingLogger.addSplit("B");
                timingLogger.dumpToLog();
                // too few messages from the id on: fall back to a paged query of the chat
                if (c != null && id >= 0 && c.getCount() < limit) {
                    // The first cursor is closed before c is reassigned; the finally block only
                    // closes whatever c holds at the end, so the first cursor would otherwise stay
                    // open.
                    c.close();
                    LIMIT_CLAUSE = offset + "," + limit;
                    String WHERE_CLAUSE_DB = "("
                            + "chatWith = ?)";
                    // Example: limit 30 and id 500, with only 12 rows at message_id 500 or above.
                    // 12 is below 30, so this query returns the newest 30 rows of the chat after
                    // skipping offset rows. It reads the plain message table with allColumns, so
                    // no message_info columns are present in this case.
                    c = db.query("message", allColumns, WHERE_CLAUSE_DB, new String[]{toUser}, null, null, "date DESC", LIMIT_CLAUSE);
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Searches message text across every chat for rows whose text starts with the query, or holds
     * a word starting with it after a space. Results are ordered by date descending and then
     * reversed to oldest first. SQLite's LIKE ignores ASCII case by default. A null query returns
     * null.
     */
    public List<ZangiMessage> searchMessages(String message) {
        if (message == null) return null;

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = DatabaseHelper.readDatabase(context);
            String like_operator = " like ? ";

            // An ESCAPE clause is added, and the text is escaped with '!', only when the query
            // holds a LIKE wildcard; plain queries are bound unchanged.
            if (message.contains("%") || message.contains("_")) {
                like_operator = like_operator + " escape '!' ";
                // '!' is doubled first, so the escape characters added for % and _ on the next
                // lines are not doubled again. Example: "50%_off!" becomes "50!%!_off!!", and the
                // two bound patterns are "50!%!_off!!%" and "% 50!%!_off!!%". replaceAll takes a
                // regex, but none of these three characters is special in one.
                message = message.replaceAll("!", "!!");
                message = message.replaceAll("%", "!%");
                message = message.replaceAll("_", "!_");
            }

            String WHERE_CLAUSE = "("
                    + "message_msg" + like_operator + " OR "
                    + "message_msg" + like_operator + ")";

            if (db != null) {
                // The two patterns fill the two LIKE placeholders: the query at the start of the
                // text, or the query after a space anywhere in it.
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{message + "%", "% " + message + "%"}, null, null, "date DESC", null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Searches one chat by message text, by sender (msgFrom) or by date, depending on searchType.
     * The text searches use the same start-of-text and start-of-word LIKE patterns and the same
     * escaping as searchMessages. The date search binds query as a lower bound for the date
     * column.
     */
    public List<ZangiMessage> searchChatMessages(String query, String chatWith, SearchType searchType) {
        if (query == null) return null;

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        String sort = "";
        String col = "";
        // col picks the column the search runs on, and sort picks the direction of the date
        // ordering applied to the results.
        switch (searchType) {
            case MESSAGE:
                col = "message_msg";
                sort = " DESC";
                break;
            case CONTACTS:
                col = "msgFrom";
                sort = " DESC";
                break;
            case DATE:
                col = "date";
                sort = " ASC";
                break;
        }
        try {
            db = DatabaseHelper.readDatabase(context);
            String like_operator = " like ? ";

            if (query.contains("%") || query.contains("_")) {
                like_operator = like_operator + " escape '!' ";
                query = query.replaceAll("!", "!!");
                query = query.replaceAll("%", "!%");
                query = query.replaceAll("_", "!_");
            }

            String WHERE_CLAUSE = "";
            String[] args = {""};
            switch (searchType) {
                case MESSAGE:
                case CONTACTS:
                    WHERE_CLAUSE = "("
                            + "chatWith = ? and "
                            + "( " + col + like_operator + " OR "
                            + col + like_operator + "))";
                    // Three values for three placeholders: the chat id and the two patterns. For
                    // example, query "jo" binds "jo%" and "% jo%".
                    args = new String[]{String.valueOf(chatWith), query + "%", "% " + query + "%"};
                    break;
                // The date branch compares date >= ? with query bound as text, and has only the
                // chat id and that bound as arguments.
                case DATE:
                    WHERE_CLAUSE = "("
                            + "chatWith = ? and "
                            + "( " + col + " >= ?))";
                    args = new String[]{String.valueOf(chatWith), query};
                    break;
            }

            // Final order: MESSAGE and CONTACTS fetch by date DESC, and the insert at index 0
            // turns that into oldest first. DATE fetches by date ASC, so the same insert yields
            // newest first.
            String orderBy = "date" + sort;
            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, args, null, null, orderBy, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messages;
    }

    /**
     * Loads a chat's messages of types 1, 19, 20 and 2, ordered by message_id descending and then
     * reversed, so the list ascends by message_id. When all is true, rows with status -3 or -5 are
     * also left out; when it is false, every status is kept. A null chatWith returns null.
     */
    public List<ZangiMessage> getChatMessages(String chatWith, boolean all) {
        if (chatWith == null) return null;

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            String WHERE_CLAUSE = "";
            if (all) {
                WHERE_CLAUSE = "(chatWith = ? and " +
                        "(type = 1 or type = 19 or type = 20 or type = 2) and status != -3 and status != -5)";
            } else {
                WHERE_CLAUSE = "(chatWith = ? and " +
                        "(type = 1 or type = 19 or type = 20 or type = 2))";
            }

            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{chatWith}, null, null, "message_id DESC", null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messages;
    }

    /**
     * Looks up one row by its local message_id; an id of 0 returns null without querying. The long
     * id is concatenated into the selection as a quoted literal.
     */
    public ZangiMessage getMessageById(long _id) {
        if (_id == 0) return null;

        ZangiMessage message = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                String WHERE_CLAUSE = "message_id='" + _id + "'";
                c = db.query("message", allColumns, WHERE_CLAUSE, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            // If more than one row matches, the loop leaves the last one in
                            // message.
                            message = fromCursor(c);
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return message;
    }

    /**
     * Adds two counts for one chat: rows of types 1, 2, 4 and 6 in the message table, plus rows of
     * types 1, 2 and 0 joined to table_links by msgId. The join yields one row per matching link,
     * so a message with two links adds 2. A type 1 or 2 message that has a link is counted in both
     * parts. Example: 3 typed rows and 2 link rows give 5. A null chatWith returns 0; an error
     * returns the sum reached so far.
     */
    public int countChatFiles(String chatWith) {
        if (chatWith == null) return 0;

        int count = 0;
        SQLiteDatabase db = null;
        Cursor c = null;
        Cursor imageCursor = null;

        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                // The OR clause grows with the array: {1, 2, 4, 6} yields "type = ? or type = ? or
                // type = ? or type = ?". selectionArgs holds chatWith at index 0, followed by the
                // types in the same order.
                int[] selectedTypes = {1, 2, 4, 6};
                String WHERE_CLAUSE = "";
                for (int i = 0; i < selectedTypes.length; i++) {
                    if (i == selectedTypes.length - 1) {
                        WHERE_CLAUSE += "type = ?";
                    } else {
                        WHERE_CLAUSE += "type = ? or ";
                    }
                }
                String query = "(chatWith = ?" + " and " + "(" + WHERE_CLAUSE + "))";
                String[] selectionArgs = new String[selectedTypes.length + 1];
                selectionArgs[0] = chatWith;
                for (int i = 0; i < selectedTypes.length; i++) {
                    selectionArgs[i + 1] = String.valueOf(selectedTypes[i]);
                }
                c = db.query("message", allColumns, query, selectionArgs, null, null, null, null);
                if (c != null) {
                    // Only getCount is used; no row values are read.
                    count += c.getCount();
                }

                // The second part uses the same types as the LINK filter in getMediaMessages, and
                // the first part uses the same types as its ALL filter.
                selectedTypes = new int[]{1, 2, 0};
                WHERE_CLAUSE = "";
                for (int i = 0; i < selectedTypes.length; i++) {
                    if (i == selectedTypes.length - 1) {
                        WHERE_CLAUSE += "type = ?";
                    } else {
                        WHERE_CLAUSE += "type = ? or ";
                    }
                }
                query = "(chatWith = ?" + " and " + "(" + WHERE_CLAUSE + "))";
                selectionArgs = new String[selectedTypes.length + 1];
                selectionArgs[0] = chatWith;
                for (int i = 0; i < selectedTypes.length; i++) {
                    selectionArgs[i + 1] = String.valueOf(selectedTypes[i]);
                }
                imageCursor = db.rawQuery(
                        "SELECT * FROM message"
                                + " INNER JOIN table_links"
                                + " ON msgId = table_links_msg_id"
                                + " WHERE " + query + " ORDER BY date DESC ",
                        selectionArgs);
                if (imageCursor != null) {
                    count += imageCursor.getCount();
                    // Closed and set to null at once, so the finally block does not close it a
                    // second time.
                    imageCursor.close();
                    imageCursor = null;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            if (imageCursor != null) {
                imageCursor.close();
            }
        }
        return count;
    }

    /**
     * Lists a chat's messages chosen by MediaFilterType, optionally narrowed by search, and
     * returns them oldest first by reversing a newest-first cursor. LINK reads a join with
     * table_links and attaches a LinkPreview built from each joined row. The other filters read
     * the message table with allColumns. A null chatWith returns null.
     */
    public List<ZangiMessage> getMediaMessages(String chatWith, String search, MediaFilterType type) {
        if (chatWith == null) return null;

        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            int[] selectedTypes = null;
            // The default branch uses the same types as ALL, so any filter value not listed gets
            // types 1, 2, 4 and 6.
            switch (type) {
                case LINK:
                    selectedTypes = new int[]{1, 2, 0};
                    break;
                case MEDIA:
                    selectedTypes = new int[]{1, 2, 4};
                    break;
                case FILE:
                    selectedTypes = new int[]{6};
                    break;
                case ALL:
                    selectedTypes = new int[]{1, 2, 4, 6};
                    break;
                default:
                    selectedTypes = new int[]{1, 2, 4, 6};
                    break;
            }
            String WHERE_CLAUSE = "";
            for (int i = 0; i < selectedTypes.length; i++) {
                if (i == selectedTypes.length - 1) {
                    WHERE_CLAUSE += "type = ?";
                } else {
                    WHERE_CLAUSE += "type = ? or ";
                }
            }
            String query = "";
            String search_operator = null;
            // A null or empty search adds no text condition and no extra argument.
            if (search != null && !search.isEmpty()) {
                if (type == MediaFilterType.LINK) {
                    // Link searches look for the text anywhere in message_msg.
                    search_operator = "%" + search + "%";
                    query = "(chatWith = ?" + " and (" + WHERE_CLAUSE + ") and message_msg like ?)";
                } else {
                    // Other searches match a file name inside the info text. Search "cat" gives
                    // the pattern %"fileName":"cat%"%, which needs "fileName":"cat somewhere, with
                    // a quote later on. The search text is not escaped here, so % or _ in it act
                    // as wildcards.
                    search_operator = "%\"fileName\":\"" + search + "%\"%";
                    query = "(chatWith = ?" + " and (" + WHERE_CLAUSE + ") and info like ?)";
                }
            } else {
                query = "(chatWith = ?" + " and " + "(" + WHERE_CLAUSE + "))";
            }
            // The array size follows the placeholders: one for the chat id, one per type, and one
            // more for the pattern. MEDIA with search "cat" needs 1 + 3 + 1 = 5; FILE without a
            // search needs 1 + 1 = 2.
            String[] selectionArgs = new String[selectedTypes.length + 1 + (search_operator != null ? 1 : 0)];
            selectionArgs[0] = chatWith;
            for (int i = 0; i < selectedTypes.length; i++) {
                selectionArgs[i + 1] = String.valueOf(selectedTypes[i]);
            }
            if (search_operator != null) {
                // the search pattern binds to the last placeholder
                selectionArgs[selectedTypes.length + 1] = search_operator;
            }
            if (db != null) {
                // LINK needs the join so that LinkPreview can read table_links columns from the
                // same cursor row. It orders by date, while the other filters order by message_id.
                if (type == MediaFilterType.LINK) {
                    c = db.rawQuery(
                            "SELECT * FROM message"
                                    + " INNER JOIN table_links"
                                    + " ON msgId = table_links_msg_id"
                                    + " WHERE " + query + " ORDER BY date DESC ",
                            selectionArgs);
                } else {
                    c = db.query("message", allColumns, query, selectionArgs, null, null, "message_id DESC", null);
                }
                if (c != null && c.moveToFirst()) {
                    if (type == MediaFilterType.LINK) {
                        do {
                            ZangiMessage msg = fromCursor(c);
                            // With the inner join, a message that has several links comes back
                            // once per link, and each copy holds one preview.
                            LinkPreview linkPreview = new LinkPreview(c);
                            msg.addLink(linkPreview);
                            messages.add(0, msg);
                        } while (c.moveToNext());
                    } else {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messages;
    }

    /**
     * Returns outgoing messages that are not marked delivered and whose status is -1 or higher, in
     * ascending message_id order. The filter has no chat condition, so rows from every chat come
     * back.
     */
    public List<ZangiMessage> getUndeliveredMessages(String abbonent) {

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            // In SQL a NULL isDelivered fails both "= 1" and "<> 1", so rows with no delivery
            // value are not returned.
            String WHERE_CLAUSE = "(isIncoming"
                    + " = 0 AND isDelivered <> 1" +
                    " AND status >=-1)";

            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, null, null, null, "message_id");

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(fromCursor(c));
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Collects messages with status -3 or -2 from all chats. No order is requested, and each row
     * is inserted at index 0, which reverses the cursor's order.
     */
    public List<ZangiMessage> getFailedMessages() {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<ZangiMessage> messages = new ArrayList<>();
        try {
            db = DatabaseHelper.readDatabase(context);
            String WHERE_CLAUSE = "(status = -3 or status = -2)";
            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, null, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception ex) {
            // errors are logged; the messages read so far are returned
            Logger.error(TAG, ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Returns the chat's row with the highest message_id, leaving out types 23 and 22 like
     * getRecentMessages, or null when nothing matches. Because of the descending order, only the
     * first cursor row is read.
     */
    public ZangiMessage getLastMessage(String chatWith) {
        SQLiteDatabase db = null;
        Cursor c = null;
        ZangiMessage message = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                String WHERE_CLAUSE = "(chatWith = ?" +
                        " AND type != 23" +
                        " AND type != 22)";
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{String.valueOf(chatWith)}, null, null, "message_id DESC");
                if (c != null) {
                    if (c.moveToFirst()) {
                        message = new ZangiMessage(c);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return message;
    }

    /**
     * Reads every row of zibil_conversations through a database supplied by the caller, highest
     * _id first, and converts each row with fromCursorFull. The caller keeps ownership of db; only
     * the cursor is closed here. A null db fails inside the try and yields an empty list.
     */
    public List<ZangiMessage> getConversationList(SQLiteDatabase db) {
        long time = System.currentTimeMillis();
        List<ZangiMessage> messages = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query("zibil_conversations", conversationColumns, null, null, null, null, "_id DESC");
            if (c.moveToFirst()) {
                do {
                    ZangiMessage message = fromCursorFull(c);
                    // This overwrites the isGroup value read by fromCursorFull, so every entry in
                    // this list reports false.
                    message.setGroup(false);
                    messages.add(message);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Logs the elapsed milliseconds for the whole read at debug level, even when an error
        // occurred.
        Logger.debug(TAG, "!!!!!getZangiChatHistoryList Duration=" + (System.currentTimeMillis() - time));
        return messages;
    }

    /**
     * Copies one row shaped like conversationColumns into a new ZangiMessage, looking up each
     * column's index by name. getColumnIndex gives -1 for a name the cursor lacks.
     */
    private ZangiMessage fromCursorFull(Cursor c) {
        ZangiMessage zangiMessage = new ZangiMessage();

        // idNumber holds the index of the date column, whose value becomes the message time.
        int idNumber = c.getColumnIndex("date");
        int chat = c.getColumnIndex("chatWith");
        int from = c.getColumnIndex("msgFrom");
        int to = c.getColumnIndex("msgTo");
        int message = c.getColumnIndex("message");
        int extra = c.getColumnIndex("extra");
        int info = c.getColumnIndex("info");
        int type = c.getColumnIndex("type");
        int fileSize = c.getColumnIndex("file_size");
        int fileDuration = c.getColumnIndex("file_duration");
        int msgid = c.getColumnIndex("msgId");
        int delivered = c.getColumnIndex("isDelivered");
        int unread = c.getColumnIndex("isUnread");
        int status = c.getColumnIndex("status");
        int incoming = c.getColumnIndex("isIncoming");
        int isgroup = c.getColumnIndex("isGroup");
        int seen = c.getColumnIndex("seen");
        int seenDelivered = c.getColumnIndex("seenDelivered");
        // Types 1, 19, 2, 20, 4 and 6 count as file types here; outgoing rows of these types get a
        // file path below.
        int messageType = c.getInt(type);
        boolean isFileType = messageType == 1
                || messageType == 19
                || messageType == 2
                || messageType == 20
                || messageType == 4
                || messageType == 6;
        // outgoing file messages keep their local path in "extra"
        if (isFileType && c.getInt(incoming) == 0) {
            zangiMessage.setFilePath(c.getString(extra));
        }
        // setMsgTypeByInt gets the raw stored int, the same value that insertMessage and
        // buildContentValues write from getMsgTypeOrdinal.
        zangiMessage.setMsgTypeByInt(c.getInt(type));
        zangiMessage.setTime(c.getLong(idNumber));
        zangiMessage.setChat(c.getString(chat));
        zangiMessage.setFrom(c.getString(from));
        zangiMessage.setTo(c.getString(to));
        zangiMessage.setMsg(c.getString(message));
        // extra is also stored unchanged, so for outgoing file messages the same text becomes both
        // the file path and extra.
        zangiMessage.setExtra(c.getString(extra));
        zangiMessage.setMsgInfo(c.getString(info));
        zangiMessage.setMsgId(c.getString(msgid));
        zangiMessage.setFileDuration(c.getInt(fileDuration));
        // Each integer flag becomes true only when it is exactly 1; any other stored value reads
        // as false.
        zangiMessage.setDelivered(c.getInt(delivered) == 1);
        zangiMessage.setUnread(c.getInt(unread) == 1);
        zangiMessage.setStatus(c.getInt(status));
        zangiMessage.setFileSize(c.getLong(fileSize));
        zangiMessage.setIncoming(c.getInt(incoming) == 1);
        zangiMessage.setGroup(c.getInt(isgroup) == 1);
        zangiMessage.setSeen(c.getInt(seen) == 1);
        zangiMessage.setSeenDelivered(c.getInt(seenDelivered) == 1);

        return zangiMessage;
    }


    /**
     * Inserts msg through a caller-supplied database and writes the new row id back into msg. It
     * writes fewer columns than buildContentValues: no relID, message_edit, transfer id, byte data
     * or linked ids. conv_id comes from conversation, not from msg. A null msg or conversation
     * writes nothing.
     */
    public void insertMessage(Conversation conversation, ZangiMessage msg, SQLiteDatabase db) {
        if (msg == null || conversation == null)
            return;

        try {
            ContentValues values = new ContentValues();
            values.put("date", msg.getTime());
            values.put("msgId", msg.getMsgId());
            values.put("chatWith", msg.getChat());
            values.put("msgFrom", msg.getFrom());
            values.put("msgTo", msg.getTo());
            values.put("message_msg", msg.getMsg());
            values.put("extra", msg.getExtra());
            values.put("info", msg.getMsgInfo());
            values.put("type", msg.getMsgTypeOrdinal());
            values.put("file_size", msg.getFileSize());
            values.put("isDelivered", msg.isDelivered() ? 1 : 0);
            values.put("isUnread", msg.isUnread() ? 1 : 0);
            values.put("status", msg.getMsgStatus());
            values.put("isIncoming", msg.isIncoming() ? 1 : 0);
            values.put("isGroup", msg.isGroup() ? 1 : 0);
            values.put("seen", msg.isSeen() ? 1 : 0);
            values.put("seenDelivered", msg.isSeenDelivered() ? 1 : 0);
            values.put("conv_id", conversation.getId());
            // file_duration goes into the insert only for type ordinal 2; for other types the
            // column is left out.
            if (msg.getMsgTypeOrdinal() == 2) {
                values.put("file_duration", msg.getFileDuration());
            }

            // SQLiteDatabase.insert returns -1 instead of throwing when the insert fails, so msg
            // can receive -1 as its id.
            long messageId = db.insert("message", null, values);
            msg.setId(messageId);

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Inserts a full row for message into the database from DatabaseHelper.writeDatabase and
     * stores the new row id in message. A null message or conversation writes nothing.
     */
    public void saveMessage(Conversation conversation, ZangiMessage message) {
        if (message == null || conversation == null) {
            return;
        }
        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            // conv_id must be set on message before buildContentValues runs, because that method
            // reads it from message.getConvId().
            message.setConvId(conversation.getId());
            ContentValues values = buildContentValues(message);
            // insertOrThrow throws on failure, so setId is skipped and message keeps its previous
            // id; the error is then printed and logged.
            long messageId = db.insertOrThrow("message", null, values);
            message.setId(messageId);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Maps each stored field of message to its column, for saveMessage and updateMessage, writing
     * booleans as 1 or 0. The three linked ids are put only when the related object exists, and
     * file_duration only when the type ordinal is 2. On an update, a column left out keeps its
     * stored value, so a null reply or live duration does not clear the row's id.
     */
    private ContentValues buildContentValues(ZangiMessage message) {
        ContentValues values = new ContentValues();

        values.put("date", message.getTime());
        values.put("msgId", message.getMsgId());
        values.put("relID", message.getRel());
        values.put("chatWith", message.getChat());
        values.put("msgFrom", message.getFrom());
        values.put("msgTo", message.getTo());
        values.put("message_msg", message.getMsg());
        values.put("extra", message.getExtra());
        values.put("info", message.getMsgInfo());
        values.put("type", message.getMsgTypeOrdinal());
        values.put("file_size", message.getFileSize());
        values.put("isDelivered", message.isDelivered() ? 1 : 0);
        values.put("message_edit", message.isEdited() ? 1 : 0);
        values.put("isUnread", message.isUnread() ? 1 : 0);
        values.put("status", message.getMsgStatus());
        values.put("isIncoming", message.isIncoming() ? 1 : 0);
        values.put("isGroup", message.isGroup() ? 1 : 0);
        values.put("seen", message.isSeen() ? 1 : 0);
        values.put("seenDelivered", message.isSeenDelivered() ? 1 : 0);
        values.put("conv_id", message.getConvId());
        values.put("msg_file_transfer_id", message.getFileTransferId());
        values.put("msg_byte_data", message.getByteData());
        if (message.getZangiMessageInfo() != null) {
            values.put("msg_calulation_info", message.getZangiMessageInfo().getId());
        }
        if (message.getReplyMessage() != null) {
            values.put("reply_message_id", message.getReplyMessage().getId());
        }
        if (message.getLiveDuration() != null) {
            values.put("msg_Live_duration", message.getLiveDuration().getId());
        }
        if (message.getMsgTypeOrdinal() == 2) {
            values.put("file_duration", message.getFileDuration());
        }
        return values;
    }

    /**
     * Empties the message table for every chat; errors are logged and swallowed.
     */
    public void deleteAllMessages() {
        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            if (db != null) {
                db.delete("message", null, null);
            }

        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Deletes all rows whose chatWith equals abbonent; null or empty input returns without
     * touching the table.
     */
    public void deleteChatMessages(String abbonent) {
        if (abbonent == null || abbonent.equals("")) return;

        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            if (db != null) {
                String WHERE_CLAUSE = "chatWith = ?";
                db.delete("message", WHERE_CLAUSE, new String[]{abbonent});
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Deletes by the msgId column, not by the local message_id, so every row sharing that msgId is
     * removed. A null or empty msgId is ignored.
     */
    public void deleteMessage(String msgId) {
        if (msgId == null || msgId.equals("")) return;

        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            if (db != null) {
                String WHERE_CLAUSE = "msgId = ?";
                db.delete("message", WHERE_CLAUSE, new String[]{msgId});
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns the msgId values of one chat's messages of the given type, in cursor order. A null
     * or empty chatWith returns null, while a valid chat with no matches returns an empty list.
     */
    public List<String> getMessageIdsByType(String chatWith, int type) {
        List<String> result = null;

        if (chatWith != null && !chatWith.equals("")) {
            result = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor c = null;
            // This array is passed as the projection, so only msgId is read from each row.
            String[] selectionArgs = {"msgId"
            };
            // type is an int concatenated into the SQL; in SQLite, "==" compares the same way as
            // "=".
            String WHERE_CLAUSE = "(chatWith = ? AND "
                    + "type == " + type + ")";
            try {
                db = DatabaseHelper.readDatabase(context);
                if (db != null) {
                    c = db.query("message", selectionArgs, WHERE_CLAUSE, new String[]{chatWith}, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            do {
                                result.add(c.getString(c.getColumnIndex("msgId")));
                            } while (c.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        return result;
    }

    /**
     * Works like getMessageIdsByType but across every chat. It returns an empty list rather than
     * null when nothing matches or an error occurs.
     */
    public List<String> getMessageIdsOfType(int type) {
        List<String> result = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        String[] selectionArgs = {"msgId"
        };
        String WHERE_CLAUSE = "(type == " + type + ")";
        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                c = db.query("message", selectionArgs, WHERE_CLAUSE, null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            result.add(c.getString(c.getColumnIndex("msgId")));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    /**
     * Rewrites status, the read, delivery and edit flags, file size and duration, extra and text
     * on every row whose msgId matches message's msgId; all other columns keep their stored
     * values. Unlike buildContentValues, this writes file_duration for every type.
     */
    public void updateMessageStatus(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            ContentValues values = new ContentValues();
            Logger.debug(TAG, "!!!!!update message DAO status" + message.getMsgStatus());
            values.put("status", message.getMsgStatus());
            values.put("isUnread", message.isUnread());
            values.put("isDelivered", message.isDelivered());
            values.put("message_edit", message.isEdited());
            values.put("file_size", message.getFileSize());
            values.put("file_duration", message.getFileDuration());
            values.put("extra", message.getExtra());
            values.put("message_msg", message.getMsg());
            String WHERE_CLAUSE = "msgId=?";
            db.update("message", values, WHERE_CLAUSE, new String[]{String.valueOf(message.getMsgId())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Overwrites the row or rows matching message's msgId with the full buildContentValues set,
     * including conv_id, so message must already carry its conversation id. Linked ids that are
     * null on message are left unchanged in the row.
     */
    public void updateMessage(ZangiMessage message) {
        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            ContentValues values = buildContentValues(message);
            String WHERE_CLAUSE = "msgId=?";
            db.update("message", values, WHERE_CLAUSE, new String[]{String.valueOf(message.getMsgId())});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Stores a new file transfer id on the rows matching messageId, leaving every other column as
     * it was.
     */
    public void updateFileTransferId(String messageId, int fileTransferId) {
        try {
            SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
            ContentValues values = new ContentValues();
            values.put("msg_file_transfer_id", fileTransferId);
            String WHERE_CLAUSE = "msgId=?";
            db.update("message", values, WHERE_CLAUSE, new String[]{String.valueOf(messageId)});
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Counts unread incoming messages across every chat; COUNT(*) always yields one row. The
     * result is 0 when the database is null or an error occurs.
     */
    public int getUnreadIncomingCount() {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                cur = db.rawQuery("SELECT COUNT(*) FROM message"
                        + " WHERE  isUnread = 1 AND "
                        + "isIncoming = 1", null);
                cur.moveToFirst();
                count = cur.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;
    }

    /**
     * Counts unread incoming messages in one chat; 0 when the database is null or an error occurs.
     */
    public int getUnreadCountInChat(String abbonent) {
        int result = 0;
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            if (db != null) {
                cur = db.rawQuery("SELECT COUNT(*) FROM message"
                        + " WHERE  isUnread = 1 AND "
                        + "chatWith = ? AND "
                        + "isIncoming = 1", new String[]{String.valueOf(abbonent)});
                cur.moveToFirst();
                result = cur.getInt(0);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // Clamps the result so that callers never see a negative count.
        result = result >= 0 ? result : 0;
        return result;
    }

    /**
     * Returns preview strings for at most six unread incoming messages of one chat, newest first.
     * Rows are appended, not prepended, so the order of the date DESC query is kept. Each string
     * comes from getMessagePreviewText.
     */
    public List<String> getUnreadPreviews(String abbonent) {

        List<String> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            String WHERE_CLAUSE = "(isUnread = 1 AND "
                    + "chatWith = ? AND "
                    + "isIncoming = 1 )";

            if (db != null) {
                // The limit "6" caps the list: a chat with 10 unread messages yields previews of
                // its 6 newest.
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{String.valueOf(abbonent)}, null, null, "date DESC", "6");
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(getMessagePreviewText(fromCursor(c)));
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Picks a string from AppResources.StringIds by type ordinal. Type 6 chooses between the audio
     * and the generic file string by the file's extension type, and any ordinal not listed falls
     * back to the message text itself.
     */
    private String getMessagePreviewText(ZangiMessage msg) {
        String msgPreview = "";
        // cases are message type ordinals
        switch (msg.getMsgType().ordinal()) {
            case 1:
            case 19:
                msgPreview = context.getString(AppResources.StringIds.image_message);
                break;
            case 2:
            case 20:
                msgPreview = context.getString(AppResources.StringIds.video_message);
                break;
            case 3:
                msgPreview = context.getString(AppResources.StringIds.location_message);
                break;
            case 4:
                msgPreview = context.getString(AppResources.StringIds.voice_message);
                break;
            case 5:
                msgPreview = context.getString(AppResources.StringIds.sticker_message);
                break;
            case 6:
                ZangiFileInfo fileInfo = msg.getZangiFileInfo();
                // Type 6 without file info leaves the preview as the empty string.
                if (fileInfo != null) {
                    final FileExtensionType type = FileUtils.getFileExtensionType(fileInfo.getFileType());
                    switch (type) {
                        case AUDIO:
                            msgPreview = context.getString(AppResources.StringIds.audio_message);
                            break;
                        default:
                            msgPreview = context.getString(AppResources.StringIds.file_message);
                            break;
                    }
                }
                break;
            default:
                msgPreview = msg.getMsg();
                break;
        }
        return msgPreview;
    }

    /**
     * Clears isUnread on every row of the chat, incoming and outgoing alike, and returns the
     * number of rows changed. A null abbonent or an error returns 0.
     */
    public int markChatAsRead(String abbonent) {
        int result = 0;
        if (abbonent != null) {
            try {
                SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
                ContentValues values = new ContentValues();
                values.put("isUnread", 0);
                String WHERE_CLAUSE = "chatWith=?";
                result = db.update("message", values, WHERE_CLAUSE, new String[]{abbonent});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Sets seen to 1 on the rows matching msgId. abbonent only has to be non-null; the rows are
     * chosen by msgId alone.
     */
    public void markSeen(String abbonent, String msgId) {
        if (abbonent != null) {
            try {
                SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
                ContentValues values = new ContentValues();
                values.put("seen", 1);
                String WHERE_CLAUSE = "msgId=?";
                db.update("message", values, WHERE_CLAUSE, new String[]{String.valueOf(msgId)});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Sets seenDelivered to 1 on the rows matching msgId, with the same null-only check on
     * abbonent as markSeen.
     */
    public void markSeenDelivered(String abbonent, String msgId) {
        if (abbonent != null) {
            try {
                SQLiteDatabase db = DatabaseHelper.writeDatabase(context);
                ContentValues values = new ContentValues();
                values.put("seenDelivered", 1);
                String WHERE_CLAUSE = "msgId=?";
                db.update("message", values, WHERE_CLAUSE, new String[]{String.valueOf(msgId)});
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns one chat's incoming messages whose seenDelivered is not 1, in ascending message_id
     * order and without reversal.
     */
    public List<ZangiMessage> getUnseenDeliveredMessages(String abbonent) {

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            String WHERE_CLAUSE = "(isIncoming"
                    + " = 1 AND seenDelivered <> 1" +
                    " AND chatWith = ?)";

            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{String.valueOf(abbonent)}, null, null, "message_id");

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(fromCursor(c));
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Returns one chat's unread incoming messages in ascending message_id order; unlike
     * getUnreadPreviews, it has no row limit.
     */
    public List<ZangiMessage> getUnreadIncomingMessages(String abbonent) {

        List<ZangiMessage> messages = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = DatabaseHelper.readDatabase(context);
            String WHERE_CLAUSE = "(isIncoming"
                    + " = 1 AND isUnread = 1" +
                    " AND chatWith = ?)";

            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{String.valueOf(abbonent)}, null, null, "message_id");

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(fromCursor(c));
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Finds a message by its msgId; when several rows share it, the last row the cursor yields is
     * returned. A null msgId or no match returns null.
     */
    public ZangiMessage getMessageByMsgId(String msgId) {
        if (msgId == null) return null;

        ZangiMessage message = null;
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = DatabaseHelper.readDatabase(context);
            String WHERE_CLAUSE = "(msgId"
                    + " = ?)";

            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, new String[]{msgId}, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            message = fromCursor(c);
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return message;
    }

    /**
     * Returns every message with a negative status from all chats, in ascending message_id order.
     * This covers the -1, -2, -3 and -5 values that other filters in this class single out.
     */
    public List<ZangiMessage> getPendingMessages() {
        SQLiteDatabase db = null;
        Cursor c = null;
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        try {
            db = DatabaseHelper.readDatabase(context);

            String WHERE_CLAUSE = "(status <0)";

            if (db != null) {
                c = db.query("message", allColumns, WHERE_CLAUSE, null, null, null, "message_id");
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(fromCursor(c));
                        } while (c.moveToNext());

                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Loads the messages of one conversation through a caller-supplied database, oldest first
     * (date DESC, then reversed). A convId of 0 returns null, and a null db returns an empty list.
     * convId is concatenated into the selection as a long.
     */
    public List<ZangiMessage> getMessagesByConversation(long convId, SQLiteDatabase db) {
        if (convId == 0) return null;

        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor c = null;

        // A narrower projection than allColumns: the message_edit, byte data, calculation info,
        // live duration, reply and download columns are not read, so ZangiMessage(Cursor) gets
        // only these 22 columns.
        String[] columns = {
                "message_id",
                "chatWith",
                "date",
                "msgFrom",
                "msgTo",
                "message_msg",
                "extra",
                "info",
                "type",
                "file_size",
                "file_duration",
                "msgId",
                "relID",
                "isDelivered",
                "isIncoming",
                "isUnread",
                "status",
                "isGroup",
                "seen",
                "seenDelivered",
                "conv_id",
                "msg_file_transfer_id"
        };

        String WHERE_CLAUSE = "(conv_id = " + convId + " )";

        try {
            if (db != null) {
                c = db.query("message", columns, WHERE_CLAUSE, null, null, null, "date DESC", null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            messages.add(0, fromCursor(c));
                        } while (c.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return messages;
    }

    /**
     * Moves a row to another chat by rewriting chatWith, msgFrom and msgTo through the caller's
     * database. The row is chosen by its local message_id, not by msgId.
     */
    public void updateMessageChat(ZangiMessage message, SQLiteDatabase db) {
        try {
            ContentValues values = new ContentValues();
            values.put("chatWith", message.getChat());
            values.put("msgFrom", message.getFrom());
            values.put("msgTo", message.getTo());
            String WHERE_CLAUSE = "message_id='" + message.getId() + "'";
            db.update("message", values, WHERE_CLAUSE, null);
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }
}
