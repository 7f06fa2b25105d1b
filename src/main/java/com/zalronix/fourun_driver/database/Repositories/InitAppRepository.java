/*
 * Stores, clears and reads back the InitAppModel row through a DAO taken from the DatabaseManager
 * helper. SQL errors are logged under TAG and become 0 or null. With deleteAll followed by create,
 * the table holds a single row for getInitAppModel to return.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Wraps the ORMLite DAO for InitAppModel, the one row of app settings that init_app answers.
 */
public class InitAppRepository {
    public static String TAG = "InitAppRepository";
    /**
     * Stays null if the constructor's lookup throws. Every method below would then fail with a
     * NullPointerException that is not caught.
     */
    private Dao<InitAppModel, Integer> initAppDao;

    public InitAppRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            initAppDao = manager.getHelper(context).getInitAppDao();
        } catch (SQLException e) {
            Log.e(TAG, "InitAppRepository: ", e);
        }
    }

    public int create(InitAppModel model) {
        try {
            // The row count from ORMLite. 0 also comes back after a logged error.
            return initAppDao.create(model);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
            return 0;
        }
    }

    public void deleteAll() {
        try {
            // A delete builder without conditions empties the whole table.
            initAppDao.deleteBuilder().delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteAll: ", e);
        }
    }

    /**
     * The stored settings, or null before the first init_app answer.
     */
    public InitAppModel getInitAppModel() {
        try {
            // Gives the first row, whatever its id. A logged error also gives null.
            return initAppDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getInitAppModel: ", e);
            return null;
        }
    }
}
