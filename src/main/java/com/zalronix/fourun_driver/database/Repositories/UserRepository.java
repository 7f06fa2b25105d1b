/*
 * Wraps an ORMLite DAO for user rows, taken once in the constructor; each method catches
 * SQLException, prints it and returns 0 or null. getUser treats the table as holding the current
 * user and returns its first row.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.UserModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class UserRepository {
    private Dao<UserModel, Integer> driverDao;

    public UserRepository(Context context) {
        try {

            DatabaseManager manager = new DatabaseManager();
            driverDao = manager.getHelper(context).getUserDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns ORMLite's inserted-row count, or 0 on failure.
     */
    public int create(UserModel model) {
        try {

            return driverDao.create(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns the rows changed, 0 when none matched or the update threw.
     */
    public int update(UserModel model) {
        try {

            return driverDao.update(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(UserModel model) {
        try {

            return driverDao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public UserModel getById(int id) {
        try {
            return driverDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs queryForAll twice, once to test for rows and once to take the first; returns null for
     * an empty table or an error.
     */
    public UserModel getUser() {
        try {
            if (driverDao.queryForAll().size()>0) {
                return driverDao.queryForAll().get(0);
            } else
                return null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

}
