/*
 * Opens the app's local SQLite database file at schema version 1; onCreate and onUpgrade create
 * and change nothing, so the file holds no tables.
 */
package com.altelix.aikanbaobei.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库（DBManager 用）；尚无数据表
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "aikanbaobei.db";
    private static final int DB_VERSION = 1;

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
