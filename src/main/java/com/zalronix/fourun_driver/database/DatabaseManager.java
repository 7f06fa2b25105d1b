package com.zalronix.fourun_driver.database;

import android.content.Context;

/**
 * Hands out the app's one DatabaseHelper; the first caller's application context opens it.
 */
public class DatabaseManager {
    private static DatabaseHelper databaseHelper;

    public DatabaseHelper getHelper(Context context) {
        synchronized (DatabaseManager.class) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(context.getApplicationContext());
            }
            return databaseHelper;
        }
    }
}
