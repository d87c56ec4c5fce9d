/*
 * Static access to the SQLite database of the shared ZangiDatabase instance, looked up on each
 * call. readDatabase and writeDatabase only forward to getReadableDatabase and
 * getWritableDatabase, so either pair of names reaches the same calls.
 */
package com.zalrebex.zangj.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.core.database2.ZangiDatabase;

/**
 * The DAOs' access to the app's database; read and write are the same connection.
 */
public class DatabaseHelper {

    public static SQLiteDatabase getReadableDatabase(Context context) {
        return ZangiDatabase.getInstance(context).getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDatabase(Context context) {
        return ZangiDatabase.getInstance(context).getWritableDatabase();
    }

    public static SQLiteDatabase readDatabase(Context context) {
        return getReadableDatabase(context);
    }

    public static SQLiteDatabase writeDatabase(Context context) {
        return getWritableDatabase(context);
    }
}
