/*
 * Gives create, delete-all and read-first access to the stored DashboardModel rows through a DAO
 * taken from the DatabaseManager helper. Each SQL error is logged under TAG and turned into 0 or
 * null, so callers can see a failure only through those values.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.DashboardModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Wraps the ORMLite DAO for DashboardModel, the one row of customer counts shown on the stores
 * screen.
 */
public class DashboardRepository {
    public static String TAG = "DashboardRepository";
    /**
     * Left null when the lookup in the constructor throws. The methods below then throw
     * NullPointerException, which their SQLException handlers do not catch.
     */
    private Dao<DashboardModel, Integer> dashboardDao;

    public DashboardRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            dashboardDao = manager.getHelper(context).getDashboardDao();
        } catch (SQLException e) {
            Log.e(TAG, "DashboardRepository: ", e);
        }
    }

    public int create(DashboardModel model) {
        try {
            // Returns the row count that ORMLite reports for the insert. A logged error also
            // returns 0.
            return dashboardDao.create(model);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
            return 0;
        }
    }

    public void deleteAll() {
        try {
            // With no where clause, the delete builder removes every row of the table.
            dashboardDao.deleteBuilder().delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteAll: ", e);
        }
    }

    public DashboardModel getDashboard() {
        try {
            // Gives the first row found, or null on an empty table. A logged error also gives
            // null.
            return dashboardDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getDashboard: ", e);
            return null;
        }
    }
}
