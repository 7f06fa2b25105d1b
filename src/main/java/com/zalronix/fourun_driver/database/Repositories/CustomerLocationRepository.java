package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.CustomerLocation;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the ORMLite DAO for CustomerLocation: the customer locations waiting to be sent.
 */
public class CustomerLocationRepository {
    public static String TAG = "CustomerLocationRepository";
    private Dao<CustomerLocation, Integer> customerLocationDao;

    public CustomerLocationRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            customerLocationDao = manager.getHelper(context).getCustomerLocationDao();
        } catch (SQLException e) {
            Log.e(TAG, "CustomerLocationRepository: ", e);
        }
    }

    public void create(List<CustomerLocation> models) {
        try {
            customerLocationDao.create(models);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
        }
    }

    public List<CustomerLocation> getAll() {
        try {
            return customerLocationDao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "getAll: ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Rows that were never stored have id 0 and match nothing.
     */
    public void deleteAll(List<CustomerLocation> models) {
        try {
            customerLocationDao.delete(models);
        } catch (SQLException e) {
            Log.e(TAG, "deleteAll: ", e);
        }
    }

    public void deleteByClientCode(String clientCode) {
        try {
            DeleteBuilder<CustomerLocation, Integer> deleteBuilder = customerLocationDao.deleteBuilder();
            deleteBuilder.where().eq("clientCode", new SelectArg(clientCode));
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "deleteByClientCode: ", e);
        }
    }
}
