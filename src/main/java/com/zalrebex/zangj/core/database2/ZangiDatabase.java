/*
 * Opens the app's SQLite file through Android's SQLiteOpenHelper and keeps one shared helper in a
 * static field. The synchronized getInstance first renames a legacy database file to the
 * app-specific name, then builds the helper at schema version 36. On a fresh install, onCreate
 * builds every table at once through the private create helpers. On an existing install, onUpgrade
 * runs, in ascending order, each step whose threshold is above the stored version, so one upgrade
 * may apply many steps. Several steps also call the engine's connection, account and storage
 * services, and some of those calls receive the open db so their reads and writes go to the
 * database being upgraded.
 */
package com.zalrebex.zangj.core.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeMap;

public class ZangiDatabase extends SQLiteOpenHelper {

    private static final String TAG = ZangiDatabase.class.getSimpleName();
    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onCreate or
     * onUpgrade. There is no step for 35, so a file at 34 or 35 only runs the step guarded by
     * oldVersion < 36.
     */
    private static final int DATABASE_VERSION = 36;
    private boolean initialized = false;

    /**
     * Set lazily by getInstance and cleared by close, so all callers share one helper until it is
     * closed.
     */
    private static ZangiDatabase instance = null;

    /**
     * The class lock makes the null check, the file rename and the construction one unit, so two
     * threads calling at once get the same helper and never rename the file twice.
     */
    public static synchronized ZangiDatabase getInstance(Context context) {

        if (instance == null) {

            // New path uses the app-specific name, and the constructor must use the same name so
            // the renamed file is the one it opens.
            File newDbFile = context.getDatabasePath(ContactUtils.getAppSpecificName("zangi") + ".db");
            File oldDbFile = context.getDatabasePath("zangi.db");
            // The rename happens only when the legacy file exists and no file has the new name
            // yet, so an existing new database is never replaced. If the app-specific name equals
            // the legacy one, both paths are the same file, the inner check fails and nothing
            // moves.
            if (oldDbFile.exists()) {
                Logger.d(TAG, "!!!!!App.db exist " + oldDbFile.exists());
                if(!newDbFile.exists())  {
                    Logger.log(TAG, "!!!!!newDbFile.getName " + newDbFile.getName());
                    Logger.d(TAG, "!!!!!App.db exist " + newDbFile.exists());

                    // If this rename does not take effect, the helper starts from an empty file
                    // under the new name, whose first open runs onCreate.
                    oldDbFile.renameTo(newDbFile);
                }
            }

            if (!ContactUtils.getAppSpecificName("zangi").equals("zangi")) {
                instance = new ZangiDatabase(context);
            } else {
                instance = new ZangiDatabase(context);
            }
        }
        return instance;
    }

    /**
     * Static wrapper over Context.deleteDatabase. It returns false both when nothing was deleted
     * and when the call throws, since the exception is swallowed.
     */
    public static boolean deleteDatabaseFile(Context context, String databaseName) {

        boolean isDelete = false;

        try {
            isDelete = context.deleteDatabase(databaseName);
        } catch (Exception e) {
        }
        return isDelete;
    }

    /**
     * A null cursor factory gives the default cursors. The file is opened only when a readable or
     * writable database is first requested, which is when onCreate or onUpgrade run.
     */
    public ZangiDatabase(Context context) {
        super(context, ContactUtils.getAppSpecificName("zangi") + ".db", null, DATABASE_VERSION);
    }

    /**
     * Legacy conversation layout with a unique msgId. A fresh install gets it empty, while
     * upgrades reach this table name by renaming the old conversations table at version 21.
     */
    private void createConversationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE zibil_conversations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "date INT," +
                "chatWith TEXT," +
                "msgFrom TEXT," +
                "msgTo TEXT," +
                "message TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "isDelivered INT," +
                "seen INT," +
                "seenDelivered INT," +
                " UNIQUE (msgId) );");
    }

    /**
     * Runs only for a file with no stored version, so none of the onUpgrade steps run for it.
     * Every column that an upgrade step adds therefore has to appear in these create statements,
     * or be added here as relID is.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //create all required tables

        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);");

        createConversationsTable(db);

        createRecentsTable(db);
        createNumbersTable(db);
        createContactsTable(db);
        // Same index name as the version 6 step, so an upgraded install and a fresh one end up
        // with the same index.
        db.execSQL("CREATE INDEX indexextId ON contacts(extId);");
        createBucketTables(db);
        createBlockedNumbersTable(db);
        createUserProfileTable2(db);

        createMessageTable(db);
        createConversationTable(db);
        createGroupTable(db);
        createChatMembersTable(db);
        createMessageLinkTable2(db);
        createMuteItemsTable(db);
        createMessageLiveDurationTable(db);
        createConversationSizeTable(db);
        createMessageInfoTable(db);
        // The message create statement has no relID column, so it is added here. The field check
        // keeps this step from failing if the column is ever put into the create statement.
        if (!isFieldExist2(db, "message", "relID")) {
            db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
        }
        createMessageStatusTable2(db);
        Logger.d(TAG,"Tables created");
    }

    /**
     * Steps are cumulative and each is guarded by oldVersion < N. For example, a file at version
     * 20 runs every step from 21 through 36 in one call. Table-creating steps use plain CREATE
     * TABLE, so each must only run on a file where that table is missing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.d(TAG, "Upgrade sqlite to newVersion=" + newVersion);

        // Clearing SYNC_DONE in the connection service makes contacts sync again; the three name
        // columns match those in createContactsTable.
        if (oldVersion < 4) {
            ZangiEngine2.getInstance().getConnectionService().putBoolean(FeatureFlags.SYNC_DONE, false, true);

            db.execSQL("ALTER TABLE contacts ADD COLUMN name_prefix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_suffix TEXT");
            db.execSQL("ALTER TABLE contacts ADD COLUMN name_middle TEXT");
            Logger.d(TAG, "Upgrade sqlite to version 4");
        }

        if (oldVersion < 5) {
            ZangiEngine2.getInstance().getConnectionService().putBoolean(FeatureFlags.SYNC_DONE, false, true);
            Logger.d(TAG, "Upgrade sqlite to version 5");
        }

        if (oldVersion < 6) {
            // Fresh installs never reach this, because onCreate already made the index.
            db.execSQL("CREATE INDEX indexextId ON contacts(extId);");
            Logger.d(TAG, "Upgrade sqlite to version 6");
        }

        if (oldVersion < 7) {
            // Moves a custom background to the app-specific file name, but only if one exists.
            File file = new File(StoragePaths.BACKGROUNDS_DIR + "customBackground.jpg");
            if (file.exists()) {
                String fileName = ContactUtils.getAppSpecificName("customBackground") + ".jpg";
                File newName = new File(StoragePaths.BACKGROUNDS_DIR + fileName);
                file.renameTo(newName);
            }

            // Copies preferences into settings, using the literal defaults when a preference is
            // absent. Some values go through the account service and others are written straight
            // into db with insertSetting.
            String defBg = ZangiEngine2.getInstance().getConnectionService().getString("DEFAULT_BACKGROUND_PATH", "bg01.jpg");
            ZangiEngine2.getInstance().getAccountService().putSetting("DEFAULT_BACKGROUND_PATH", defBg);
            ZangiEngine2.getInstance().getAccountService().putSetting("SHOW_ONLINE_STATUS", String.valueOf(ZangiEngine2.getInstance().getConnectionService().getBoolean("SHOW_ONLINE_STATUS", true)));
            // insertSetting writes into the db being upgraded, so these rows are in the same file
            // as the schema changes that follow.
            insertSetting(FeatureFlags.SWITCH_TO_LEFT, String.valueOf(ZangiEngine2.getInstance().getConnectionService().getBoolean(FeatureFlags.SWITCH_TO_LEFT, false)), db);
            insertSetting(FeatureFlags.QUICK_CHAT_ENABLE, String.valueOf(ZangiEngine2.getInstance().getConnectionService().getBoolean(FeatureFlags.QUICK_CHAT_ENABLE, true)), db);
            insertSetting("SHOW_TYPING", String.valueOf(ZangiEngine2.getInstance().getConnectionService().getBoolean("SHOW_TYPING", true)), db);
            insertSetting("SHOW_ONLINE_STATUS", String.valueOf(ZangiEngine2.getInstance().getConnectionService().getBoolean("SHOW_ONLINE_STATUS", true)), db);

            // When the flag is false, any stored contact counts as synced. For example, false with
            // 3 contacts stores "true", and false with none stores "false".
            boolean contactSync = ZangiEngine2.getInstance().getConnectionService().getBoolean(FeatureFlags.SYNC_DONE, false);
            if (!contactSync) {
                if (ZangiEngine2.getInstance().getAccountService().getContacts().size() > 0) contactSync = true;
                else contactSync = false;
            }
            insertSetting(FeatureFlags.SYNC_DONE, String.valueOf(contactSync), db);
        }

        if (oldVersion < 11) {
            // Existing rows get the new columns, and markMessagesSeen then sets both to 1 on every
            // message, so old messages are not shown as unseen.
            db.execSQL("ALTER TABLE message ADD COLUMN seen INT");
            db.execSQL("ALTER TABLE message ADD COLUMN seenDelivered INT");
            markMessagesSeen(db);
        }

        if (oldVersion < 12) {
            // Creates the sticker tables, rewrites sticker names in message info to numeric ids,
            // and stores SYNC_DONE=false. If the version 7 step already inserted SYNC_DONE in this
            // run, this insert conflicts on the key and the earlier value stays.
            createBucketTables(db);
            updateOldStickerValues(db);
            insertSetting(FeatureFlags.SYNC_DONE, String.valueOf(false), db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN zangi INT");
        }

        if (oldVersion < 13) {
            ZangiEngine2.getInstance().getConnectionService().putBoolean(FeatureFlags.SYNC_DONE, false, true);
        }

        if (oldVersion < 14) {
            db.execSQL("ALTER TABLE message ADD COLUMN file_duration INT");
        }

        if (oldVersion < 15) {
            createBlockedNumbersTable(db);
        }

        if (oldVersion < 16) {
        	// The null putString clears the stored string under that fixed key. Steps 17, 27 and
        	// 31 repeat the same call, so a run covering several of them clears it several times
        	// with the same result.
        	ZangiEngine2.getInstance().getAccountService().putSetting("DEFAULT_BACKGROUND_PATH", "a007.jpg");
        	ZangiEngine2.getInstance().getConnectionService().putString("RTMP_HOST_v330.com.beint.zangj.core.c.b", null, true);
        }

        if (oldVersion < 17) {
       	 ZangiEngine2.getInstance().getConnectionService().putString("RTMP_HOST_v330.com.beint.zangj.core.c.b", null, true);
       }

        Logger.log(TAG, "PROF_ILE oldVersion = " + oldVersion);
        if (oldVersion < 18) {
            Logger.log(TAG, "PROF_ILE createUserProfileTable()");
            // Adds the profile table and the contact photo column, resets SYNC_DONE, and points
            // the storage service at the app directory.
            createUserProfileTable2(db);
            db.execSQL("ALTER TABLE contacts ADD COLUMN contact_pp_uri TEXT");
            ZangiEngine2.getInstance().getConnectionService().putBoolean(FeatureFlags.SYNC_DONE, false, true);
            ZangiEngine2.getInstance().getStorageService().updatePaths(FileUtils.getAppDirectory());
        }

        if(oldVersion < 19) {
            // The version 18 step also calls updatePaths, so an upgrade from below 18 calls it
            // twice. commit writes the preference removal synchronously.
            ZangiEngine2.getInstance().getStorageService().updatePaths(FileUtils.getAppDirectory());
            ZangiApplication.getContext().getSharedPreferences(FeatureFlags.HASH_MAP_FROM_PREFERENCE,0).edit().remove(FeatureFlags.HASH_MAP_IN_PREFERENCE).commit();
        }

        if(oldVersion < 20) {
            // Existing recent rows read -1 through the column default, matching
            // createRecentsTable.
            db.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1");
        }

        if (oldVersion < 21) {
            // Order matters here. The legacy table is renamed, then the new tables are created,
            // because insertMessage needs them. Each old message is then copied through the
            // account service with this db, and only after that are the legacy rows deleted. The
            // emptied table itself is kept.
            db.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;");

            createConversationTable(db);
            createGroupTable(db);
            createChatMembersTable(db);
            createMessageTable(db);

            for (ZangiMessage m : ZangiEngine2.getInstance().getAccountService().getOldMessages(db)) {
                ZangiEngine2.getInstance().getAccountService().insertMessage(m, db);
            }

            db.delete("zibil_conversations", null, null);

            createMessageLinkTable2(db);
            createMuteItemsTable(db);

            // call_id is filled from id, which is an autoincrement primary key and so distinct per
            // row, which lets the unique index be created without conflicts.
            db.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT");
            db.execSQL("UPDATE recents SET call_id=id");
            db.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)");
        }

        if(oldVersion < 22) {
            // An upgrade from below 21 has just created message with this column in step 21, so
            // the check skips the ALTER instead of failing on a duplicate column. The guarded
            // ALTERs below work the same way.
            if (!isFieldExist2(db, "message", "msg_file_transfer_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1");
            }
        }

        if(oldVersion < 23) {
            // createBucketTables already includes both columns, so only bucket tables made before
            // this layout get them here, with the same defaults.
            if (!isFieldExist2(db, "bucket", "is_for_info")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0");
            }
            if (!isFieldExist2(db, "bucket", "is_sticker_seen")) {
                db.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1");
            }
        }

        if(oldVersion < 24) {
            // A null where clause updates every conversation row, setting the incomplete text to
            // an empty string.
            ContentValues values = new ContentValues();
            values.put("c_incomplete_text", "");
            db.update("t_conversation", values, null, null);
            // The same conditional ALTER appears in onCreate, since the message create statement
            // lacks relID on both paths.
            if (!isFieldExist2(db, "message", "relID")) {
                db.execSQL("ALTER TABLE message ADD COLUMN relID TEXT");
            }
        }

        if(oldVersion < 25) {
            createMessageStatusTable2(db);
        }

        if(oldVersion < 26) {
            // t_conversation created in step 21 already has both columns. For older tables, the
            // ALTER gives existing rows pin date 0.
            if (!isFieldExist2(db, "t_conversation", "c_conv_pinned")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conv_pinned INT DEFAULT 0");
            }
            if (!isFieldExist2(db, "t_conversation", "c_conv_pin_date")) {
                db.execSQL("ALTER TABLE t_conversation ADD COLUMN c_conv_pin_date BIGINT DEFAULT 0");
            }
        }

        // Shared by steps 27 and 29 so that step 29 can check every conversation rewritten during
        // this one upgrade.
        List<Conversation> migratedConversations = new ArrayList<Conversation>();
        if(oldVersion < 27) {
            // Rewrites '@' JIDs in conversations and their messages; the returned list holds only
            // the conversations actually rewritten.
            migratedConversations.addAll(migrateJidConversations(db));
            ZangiEngine2.getInstance().getConnectionService().putString("RTMP_HOST_v330.com.beint.zangj.core.c.b", null, true);
        }

        if(oldVersion < 28) {
            if (!isFieldExist2(db, "message", "message_edit")) {
                db.execSQL("ALTER TABLE message ADD COLUMN message_edit INT DEFAULT 0");
            }
        }

        if (oldVersion < 29) {
            // migrateJidConversations runs again here. The conversations it rewrites, together with
            // those rewritten at version 27 in this same upgrade, are then passed on so that
            // duplicates sharing the rewritten JID can be removed.
            migratedConversations.addAll(migrateJidConversations(db));
            deleteDuplicateConversations(db, migratedConversations);
        }

        if (oldVersion < 30) {
            if (!isFieldExist2(db, "message", "msg_byte_data")) {
                // Existing rows get NULL for the new blob column, the same as the default in
                // createMessageTable.
                db.execSQL("ALTER TABLE message ADD COLUMN msg_byte_data BLOB DEFAULT NULL");
            }
        }

        if(oldVersion < 31) {
            ZangiEngine2.getInstance().getConnectionService().putString("RTMP_HOST_v330.com.beint.zangj.core.c.b", null, true);
        }

        if(oldVersion < 32) {
            // Both columns already exist on a message table created in step 21, so the checks skip
            // them there.
            if (!isFieldExist2(db, "message", "msg_calulation_info")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_calulation_info INT");
            }
            if (!isFieldExist2(db, "message", "reply_message_id")) {
                db.execSQL("ALTER TABLE message ADD COLUMN reply_message_id INT");
            }

            createMessageInfoTable(db);
            // Not repeatable, since each call shifts statuses again. It must stay inside this
            // guard so it runs exactly once per install.
            incrementMessageStatus(db);
        }

        if(oldVersion < 33) {
            // Creates the live-duration table and adds the matching message column. Existing rows
            // read NULL for that column.
            createMessageLiveDurationTable(db);
            if (!isFieldExist2(db, "message", "msg_Live_duration")) {
                db.execSQL("ALTER TABLE message ADD COLUMN msg_Live_duration INT");
            }

        }

        if(oldVersion < 34) {
            createConversationSizeTable(db);
        }

        if(oldVersion < 36) {
            // Added without a default, so rows already present read NULL here, while
            // createMessageTable gives new installs a default of 0.
            if (!isFieldExist2(db, "message", "need_to_download")) {
                db.execSQL("ALTER TABLE message ADD COLUMN need_to_download INT");
            }
        }
    }

    /**
     * Shifts every positive status up by one, for example 1 to 2 and 3 to 4. Rows with 0, negative
     * or NULL status are left unchanged.
     */
    private void incrementMessageStatus(SQLiteDatabase db) {
        db.execSQL("UPDATE message SET status = status + 1 WHERE status>0");
    }

    /**
     * Reads column names from the cursor metadata of a one-row query, so it works even on an empty
     * table. A missing table throws inside the try and is reported as false. The table name is
     * concatenated into SQL, and every shown caller passes a fixed literal.
     */
    public boolean isFieldExist2(SQLiteDatabase db, String tableName, String fieldName) {
        Cursor cursor = null;
        boolean isExist = false;
        try {
            cursor = db.rawQuery("SELECT * from " + tableName + " limit 1", null);
            int colIndex = cursor.getColumnIndex(fieldName);
            if (colIndex != -1) {
                isExist = true;
            }
        } catch (Exception pE) {
            Logger.log(TAG, "isFieldExist() e = " + pE.toString());
        } finally {
            // Closed in finally so the cursor is released whether the query succeeds or throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.d(TAG, "tableName = " + tableName + " fieldName = " + fieldName + " isFieldExist()  = " + isExist);
        return isExist;
    }

    /**
     * SQLiteDatabase.insert reports a conflict, such as an existing key, by returning -1 rather
     * than throwing. Such an insert therefore leaves the stored value in place and is not logged
     * by the catch.
     */
    public void insertSetting(String key, String value, SQLiteDatabase db) {
        Logger.log(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            ContentValues stValues = new ContentValues();
            stValues.put("key", key);
            stValues.put("value", value);
            db.insert("settings", null, stValues);
        } catch (Exception e) {
            Logger.log(TAG, "!!!!!Can't insert settings");
            Logger.log(TAG, e.getMessage());
        }
    }

    /**
     * A null where clause sets seen and seenDelivered to 1 on every message row. Failures are
     * logged, not rethrown, so the upgrade continues.
     */
    public void markMessagesSeen(SQLiteDatabase cdDb) {
        Logger.log(TAG, "!!!!!Update conversation table for seen functionality");
        try {
            ContentValues cvu = new ContentValues();
            cvu.put("seen", 1);
            cvu.put("seenDelivered", 1);
            cdDb.update("message", cvu, null, null);
        } catch (Exception e) {
            Logger.log(TAG, "!!!!!Can't update conversation");
            Logger.log(TAG, e.getMessage());
        }
    }

    /**
     * Runs one UPDATE per map entry, replacing an info value equal to the sticker name with its
     * numeric id. For example, a message whose info is 'ok' becomes '1000_1004'. Each update has
     * its own try, so a failure skips only that sticker.
     */
    public void updateOldStickerValues(SQLiteDatabase cdDb) {
        Logger.log(TAG, "!!!!!Update old stickers to new numeric values");
        TreeMap<String, String> stickerMap = new TreeMap<String, String>();
        stickerMap.put("yes", "1000_1000");
        stickerMap.put("zangi", "1000_1001");
        stickerMap.put("no", "1000_1002");
        stickerMap.put("sheep", "1000_1019");
        stickerMap.put("worm_apple", "1000_1008");
        stickerMap.put("scul", "1000_1024");
        stickerMap.put("cat", "1000_1023");
        stickerMap.put("cactoos", "1000_1003");
        stickerMap.put("iceman", "1000_1017");
        stickerMap.put("ok", "1000_1004");
        stickerMap.put("hahaha", "1000_1030");
        stickerMap.put("wtf", "1000_1015");
        stickerMap.put("wow", "1000_1005");
        stickerMap.put("great", "1000_1018");
        stickerMap.put("of", "1000_1010");
        stickerMap.put("crash", "1000_1033");
        stickerMap.put("hello", "1000_1012");
        stickerMap.put("bye", "1000_1014");
        stickerMap.put("thanku", "1000_1013");
        stickerMap.put("callme", "1000_1011");
        stickerMap.put("beer", "1000_1027");
        stickerMap.put("lips", "1000_1034");
        stickerMap.put("hearts", "1000_1009");
        stickerMap.put("box", "1000_1026");
        stickerMap.put("flower_stik", "1000_1016");
        stickerMap.put("clock", "1000_1029");
        stickerMap.put("cup", "1000_1028");

        // Keys come out in ascending order. The order does not change the result, because no new
        // value equals any old key.
        NavigableSet<String> stickerdSet = stickerMap.navigableKeySet();
        for (String tmp : stickerdSet) {
            try {
                String newValue = stickerMap.get(tmp);
                // The map keys contain no quotes, so quoting them directly gives valid SQL
                // literals.
                String whereClause = "info='" + tmp + "'";
                ContentValues cvu = new ContentValues();
                cvu.put("info", newValue);
                cdDb.update("message", cvu, whereClause, null);
            } catch (Exception e) {
                Logger.log(TAG, "!!!!!Can't update conversation func_updateOldStickerValues");
                Logger.log(TAG, tmp);
            }
        }
    }

    /**
     * Four sticker tables that refer to each other only through the bucket_id and box_id columns,
     * with no foreign-key constraints. The defaults on the last two bucket columns match the
     * ALTERs in the version 23 step.
     */
    private void createBucketTables(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE bucket (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "key INT , " +
                "title TEXT, " +
                "path TEXT, " +
                "downloaded INT , " +
                "fake INT, " +
                "show INT, " +
                "sort_id INT, " +
                "is_sticker_seen INT DEFAULT 1, " +
                "is_for_info INT DEFAULT 0" +
                ");");
        cdDb.execSQL("CREATE TABLE bucket_images (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "bucket_id INT, " +
                "title TEXT, " +
                "path TEXT " +
                ");");
        cdDb.execSQL("CREATE TABLE bucket_box (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "bucket_id INT, " +
                "row_count INT, " +
                "column_count INT " +
                ");");
        cdDb.execSQL("CREATE TABLE box_images (" +
                "box_id INT, " +
                "image_id INT, " +
                "x_count INT, " +
                "y_count INT, " +
                "x_position INT, " +
                "y_position INT, " +
                "file_path TEXT " +
                ");");
    }

    private void createBlockedNumbersTable(SQLiteDatabase cdDb) {
    	cdDb.execSQL("CREATE TABLE blocked_numbers (" +
    			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			"number TEXT, " +
    			"ext_field TEXT " +
    			");");
    }

    /**
     * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the SQLite rowid.
     */
    private void createUserProfileTable2(SQLiteDatabase db) {
        Logger.d(TAG, "PROF_ILE createUserProfileTable()");
        db.execSQL("CREATE TABLE user_profile (" +
                "id INTEGER PRIMARY KEY , " +
                "first_name TEXT, " +
                "last_name TEXT, " +
                "photo_hash TEXT, " +
                "profile_state INT, " +
                "cont_extid INT " +
                ");");
    }

    /**
     * Has no key or unique constraint, so the same message id and conversation JID pair can have
     * several link rows.
     */
    private void createMessageLinkTable2(SQLiteDatabase cdDb) {
        Logger.d(TAG, "createMessageLinkTable()");
        cdDb.execSQL("CREATE TABLE table_links (" +
                "table_links_msg_id TEXT , " +
                "table_links_conv_jid TEXT , " +
                "table_links_uri TEXT, " +
                "table_links_uri_status INT DEFAULT 0 , " +
                "table_links_title TEXT, " +
                "table_links_description TEXT, " +
                "table_links_image_name TEXT " +
                ");");
    }

    /**
     * Has no key or unique constraint, so repeated status rows for one message and user are all
     * kept.
     */
    private void createMessageStatusTable2(SQLiteDatabase cdDb) {
        Logger.d(TAG, "createMessageStatusTable()");
        cdDb.execSQL("CREATE TABLE t_msg_status (" +
                "t_msg_status_conv_jid TEXT," +
                "t_msg_status_msg_id TEXT," +
                "t_msg_status_msg_status INT," +
                "t_msg_status_time INT," +
                "t_msg_status_user_id TEXT " +
                ");");
    }

    /**
     * Used both on fresh installs and in the version 21 step, so it already holds every column
     * that later upgrade steps add with guarded ALTERs, except relID. The UNIQUE msgId makes
     * inserting a second message with the same msgId fail.
     */
    private void createMessageTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE message (" +
                "message_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "date INT," +
                "chatWith TEXT," +
                "msgFrom TEXT," +
                "msgTo TEXT," +
                "message_msg TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "message_edit INT DEFAULT 0," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "isDelivered INT," +
                "seen INT," +
                "seenDelivered INT," +
                " conv_id BIGINT," +
                " msg_file_transfer_id INT DEFAULT -1," +
                " msg_byte_data BLOB DEFAULT NULL," +
                " msg_calulation_info INT," +
                " msg_Live_duration INT," +
                " reply_message_id INT," +
                " need_to_download INT DEFAULT 0," +
                " UNIQUE (msgId) );");
    }

    /**
     * All flag and width columns default to -1 until a value is written.
     */
    private void createMessageInfoTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE message_info (" +
                "messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "zangiMessageInfo_hasLink INT DEFAULT -1," +
                "zangiMessage_id TEXT," +
                "zangiMessageInfo_width INT DEFAULT -1," +
                "zangimessageInfo_lWidth INT DEFAULT -1," +
                "zangiMessageInfo_hasSmile INT DEFAULT -1" +
                ");");
    }

    private void createMessageLiveDurationTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE message_live_duration (" +
                "message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message_live_duration_msg_id TEXT," +
                "message_live_duration_time INT DEFAULT 0" +
                ");");
    }

    private void createConversationSizeTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE t_c_size (" +
                "t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "t_c_size_jid TEXT," +
                "t_c_images_size INT DEFAULT 0," +
                "t_c_videos_size INT DEFAULT 0," +
                "t_c_files_size INT DEFAULT 0" +
                ");");
    }

    /**
     * c_conv_pin_date has no default here, while the version 26 ALTER gives it 0. Rows inserted
     * without that column read NULL on tables created here.
     */
    private void createConversationTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE t_conversation (" +
                        "c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "c_background TEXT, " +
                        "c_incomplete_text TEXT, " +
                        "c_last_message_id BIGINT," +
                        "c_last_update_date BIGINT," +
                        "c_conversation_jid TEXT," +
                        "c_conv_pinned INT DEFAULT 0," +
                        "c_conv_pin_date BIGINT," +
                        "c_group_id BIGINT" +
                ");"
        );
    }

    private void createChatMembersTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE t_chat_members (" +
                "m_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "m_chatjid TEXT, " +
                "m_member_group_id BIGINT, " +
                "m_member_chat_uid TEXT," +
                "m_memberrole INT," +
                "m_memberjid TEXT" +
                ");"
        );

    }

    private void createGroupTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE t_group (" +
                "g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "g_name TEXT, " +
                "g_uid TEXT, " +
                "g_state INT, " +
                "g_status TEXT, " +
                "g_members TEXT, " +
                "g_avatar TEXT, " +
                "g_type INT" +
                ");"
        );
    }

    /**
     * Has no primary key. Lookups by extId rely on the separate indexextId index.
     */
    private void createContactsTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE contacts (" +
                "id INT, " +
                "extId INT, " +
                "name TEXT, " +
                "firstName TEXT, " +
                "lastName TEXT, " +
                "name_prefix TEXT, " +
                "name_suffix TEXT, " +
                "name_middle TEXT, " +
                "modifyDate INT ," +
                "status INT, " +
                "contact_pp_uri TEXT, " +
                "zangi INT, " +
                "version INT" +
                ");");
    }

    private void createNumbersTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE numbers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "display_number TEXT, " +
                "e164number TEXT, " +
                "label TEXT, " +
                "contact_id INT, " +
                "is_zangi INT, " +
                "is_favorite INT" +
                ");");
    }

    /**
     * call_id is declared UNIQUE inline, which matches the unique index that the version 21 step
     * adds on upgraded files.
     */
    private void createRecentsTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE recents (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "status INT, " +
                "startTime BIGINT, " +
                "endTime BIGINT, " +
                "e164number TEXT, " +
                "number TEXT, " +
                "call_traffic INT DEFAULT -1, " +
                "call_id TEXT UNIQUE" +
                ");");
    }

    /**
     * mute_item_strid is UNIQUE, so a second row with the same string id is rejected.
     */
    private void createMuteItemsTable(SQLiteDatabase cdDb) {
        cdDb.execSQL("CREATE TABLE mute_items (" +
                "mute_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mute_item_strid TEXT UNIQUE, " +
                "mute_item_convid INT, " +
                "mute_item_znumid INT, " +
                "mute_type INT, " +
                "mute_time INT, " +
                "mute_delta INT" +
                ");");
    }

    /**
     * Clearing instance makes the next getInstance build a new helper. References callers already
     * hold still point to this closed one.
     */
    @Override
    public synchronized void close() {
        super.close();
        instance = null;
    }

    /* JID Refactor: rewrites conversations whose JID contains '@' to the normalized JID */
    private List<Conversation> migrateJidConversations(SQLiteDatabase db) {
        // Messages are rewritten before their conversation row. Any exception ends the loop, and
        // the list then holds only the conversations finished before it.
        List<Conversation> updatedConversations = new ArrayList<Conversation>();
        try {
            for (Conversation conversation : ZangiEngine2.getInstance().getAccountService().getConversations(db)) {
                String conversationJid = conversation.getConversationJid();
                if (!conversationJid.contains("@")) {
                    continue;
                }
                // Messages are loaded with the original conversation id, which the JID rewrite
                // below does not change.
                List<ZangiMessage> messages = ZangiEngine2.getInstance().getAccountService().getMessagesByConversationId(conversation.getConversationId(), db);
                String newConversationJid = ContactUtils.normalizeJid(conversationJid);

                for (ZangiMessage message : messages) {
                    // Incoming messages get the new JID as chat and sender, outgoing ones as chat
                    // and recipient, so the other party's field keeps its value.
                    if (message.isIncoming()) {
                        message.setChat(newConversationJid);
                        message.setFrom(newConversationJid);
                    } else {
                        message.setChat(newConversationJid);
                        message.setTo(newConversationJid);
                    }
                    ZangiEngine2.getInstance().getAccountService().updateMessage(message, db);
                }
                conversation.setConversationJid(newConversationJid);
                ZangiEngine2.getInstance().getAccountService().updateConversation(conversation, db);
                updatedConversations.add(conversation);
            }
        } catch (Exception e) {
            Logger.log(TAG, e.getMessage());
            Logger.log(TAG, e.toString());
        }

        return updatedConversations;
    }

    /**
     * For each rewritten conversation, looks up every id sharing its new JID. When there is more
     * than one, it deletes the row whose id comes first in that list. Each list entry deletes at
     * most one row: three rows sharing a JID lose one per entry that carries that JID. The deleted
     * conversation's messages are not touched here.
     */
    private void deleteDuplicateConversations(SQLiteDatabase db, List<Conversation> updatedConversation){
        try {
            for (Conversation conversation : updatedConversation) {
                String newConversationJid = conversation.getConversationJid();
                List<?> conversationIdList = ZangiEngine2.getInstance()
                        .getAccountService()
                        .getConversationIdsByJid(newConversationJid, db);
                if (conversationIdList.size() > 1){
                    db.delete(
                            "t_conversation",
                            "c_conversation_id = '"+ conversationIdList.get(0)+"'",
                            null);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, e.getMessage());
        }
    }
}
