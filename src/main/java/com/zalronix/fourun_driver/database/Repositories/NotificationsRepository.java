/*
 * Saves a batch of NotificationModel rows, clears them all, and reads them back sorted by a column
 * chosen by the caller. SQL errors are logged under TAG. A failing read gives an empty list, never
 * null.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.NotificationModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the ORMLite DAO for NotificationModel, the driver's notifications as last fetched.
 */
public class NotificationsRepository {
    public static String TAG = "NotificationsRepository";
    /**
     * Null if the helper lookup in the constructor throws. The methods below would then throw
     * NullPointerException.
     */
    private Dao<NotificationModel, Integer> notificationDao;

    public NotificationsRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            notificationDao = manager.getHelper(context).getNotificationDao();
        } catch (SQLException e) {
            Log.e(TAG, "NotificationsRepository: ", e);
        }
    }

    /**
     * No transaction: rows created before a failing one stay, and the rest are skipped.
     */
    public void create(List<NotificationModel> models) {
        try {
            // A null list throws NullPointerException, which this catch does not handle.
            for (NotificationModel model : models) {
                // NotificationModel keys on the server's id, so a notification already stored is
                // updated in place rather than stored twice.
                notificationDao.createOrUpdate(model);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
        }
    }

    public void deleteAll() {
        try {
            notificationDao.deleteBuilder().delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteAll: ", e);
        }
    }

    public List<NotificationModel> getAllOrderBy(String column, boolean ascending) {
        try {
            // The sort runs in SQL on the given column. ascending false gives newest-first when
            // the column is the timestamp.
            return notificationDao.queryBuilder().orderBy(column, ascending).query();
        } catch (SQLException e) {
            Log.e(TAG, "getAllOrderBy: ", e);
            return new ArrayList<>();
        }
    }
}
