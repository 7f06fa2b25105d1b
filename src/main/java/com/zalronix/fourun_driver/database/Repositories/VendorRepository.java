/*
 * Stores and reads vendor rows through an ORMLite DAO that the constructor takes once from the
 * database helper. Each method catches SQLException itself: single-row calls return 0 or null,
 * list writes stop at the first failure, and deleteAll removes rows one at a time through delete.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.models.VendorModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public class VendorRepository {
    public static String TAG = "VendorRepository";
    private Dao<VendorModel, Integer> vendorDao;

    public VendorRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            vendorDao = manager.getHelper(context).getVendorDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(VendorModel model) {
        try {
            return vendorDao.create(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * A failure ends the loop; rows inserted before it are kept.
     */
    public void create(List<VendorModel> models) {
        try {
            for (VendorModel model : models) {
                vendorDao.create(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts if the id is not stored yet, otherwise updates; errors go to the log under TAG.
     */
    public void createOrUpdate(VendorModel model) {
        try {
            vendorDao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);

        }

    }

    public void createOrUpdate(List<VendorModel> modelList) {

        try {
            for (VendorModel model : modelList) {
                vendorDao.createOrUpdate(model);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);

        }
    }

    /**
     * Returns the rows changed, 0 when none matched or the update threw.
     */
    public int update(VendorModel model) {
        try {
            return vendorDao.update(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(VendorModel model) {
        try {
            return vendorDao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Each delete() catches its own error, so one failed row does not stop the rest.
     */
    public void deleteAll() {
        try {
            List<VendorModel> vendors = this.vendorDao.queryForAll();
            for (VendorModel vendorModel : vendors) {
                delete(vendorModel);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public VendorModel getById(int id) {
        try {
            return vendorDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null, not an empty list, when the query fails, so callers must check for null.
     */
    public List<VendorModel> getVendors() {
        try {
            return vendorDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

}
