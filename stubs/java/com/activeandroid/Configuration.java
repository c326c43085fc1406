/*
 * Stand-in for ActiveAndroid (not served by any registry): com.activeandroid.Configuration.
 * Holds the settings ActiveAndroid.initialize(Configuration) opens its database with. The app
 * (dao/DBDao) only uses new Configuration.Builder(context).setDatabaseName(name).create(),
 * so the database version has no setter and is always 1.
 */
package com.activeandroid;

import android.content.Context;

public class Configuration {

    /** Version the database is opened with; the app never sets another one. */
    static final int DATABASE_VERSION = 1;

    private final Context context;
    private final String databaseName;
    private final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    Context getContext() {
        return context;
    }

    /** File name of the database; null means an in-memory database (SQLiteOpenHelper's rule). */
    String getDatabaseName() {
        return databaseName;
    }

    int getDatabaseVersion() {
        return databaseVersion;
    }

    public static class Builder {

        private final Context context;
        private String databaseName;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("context must not be null");
            }
            // Keep the application context so an Activity is not held by the open database.
            Context app = context.getApplicationContext();
            this.context = app != null ? app : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName, DATABASE_VERSION);
        }
    }
}
