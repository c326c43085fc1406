/*
 * Stand-in for ActiveAndroid (not served by any registry): com.activeandroid.ActiveAndroid.
 * Only what the app calls (dao/DBDao): initialize(Configuration) opens, with Android's own
 * SQLiteOpenHelper, the database named in the Configuration; dispose() closes it. The app has no
 * ActiveAndroid model classes, so no tables are created.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {

    private static OpenHelper helper;

    private ActiveAndroid() {
    }

    /**
     * Opens (creating it if needed) the database the configuration names. A database opened by
     * an earlier call is closed first, so a second call with another name switches databases.
     */
    public static synchronized void initialize(Configuration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration must not be null");
        }
        dispose();
        OpenHelper opened = new OpenHelper(configuration.getContext(),
                configuration.getDatabaseName(), configuration.getDatabaseVersion());
        opened.getWritableDatabase(); // opens or creates the file now, as the caller expects
        helper = opened;
    }

    /** Closes the database opened by initialize; does nothing if none is open. */
    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
        }
        helper = null;
    }

    private static final class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // No model tables: the app declares none.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
