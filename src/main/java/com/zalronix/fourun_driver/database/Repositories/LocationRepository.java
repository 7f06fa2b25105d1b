/*
 * Only saves LocationModel rows, through a DAO taken from the DatabaseManager helper. It logs any
 * SQL error and returns 0 in that case.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.LocationModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Wraps the ORMLite DAO for LocationModel: the fixes kept while there is no network.
 */
public class LocationRepository {
    public static String TAG = "LocationRepository";
    /**
     * Null if the lookup in the constructor throws, and create would then fail outside its catch.
     */
    private Dao<LocationModel, Integer> locationDao;

    public LocationRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            locationDao = manager.getHelper(context).getLocationDao();
        } catch (SQLException e) {
            Log.e(TAG, "LocationRepository: ", e);
        }
    }

    public int create(LocationModel model) {
        try {
            // The id is generated, so each call adds a new row. The result is ORMLite's row count,
            // or 0 after an error.
            return locationDao.create(model);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
            return 0;
        }
    }
}
