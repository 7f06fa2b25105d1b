/*
 * Stores and reads reason rows through an ORMLite DAO that the constructor takes once from the
 * database helper. Every method wraps a DAO call and catches SQLException itself, logging it and
 * returning 0, null or an empty list instead of throwing, so callers must treat those values as
 * failure. getReasons picks rows by order status and puts any reason named Other after the sorted
 * rest.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.ReasonModel;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReasonsRepository {
    public static String TAG = "ReasonsRepository";
    /**
     * Set only in the constructor; it stays null if the helper lookup throws.
     */
    private Dao<ReasonModel, Integer> reasonDao;

    public ReasonsRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            reasonDao = manager.getHelper(context).getReasonDao();
        } catch (SQLException e) {
            Log.e(TAG, "ReasonsRepository: ", e);

        }
    }

    /**
     * Returns the row count ORMLite reports for the insert, or 0 when the insert throws.
     */
    public int create(ReasonModel model) {
        try {
            return reasonDao.create(model);
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
            return 0;
        }
    }

    /**
     * Inserts in list order inside one try block, so the first failure ends the loop and rows
     * inserted before it are kept.
     */
    public void create(List<ReasonModel> models) {
        try {
            for (ReasonModel model : models) {
                reasonDao.create(model);
            }
        } catch (SQLException e) {
            Log.e(TAG, "create: ", e);
        }
    }

    /**
     * Inserts when the model's id is not stored yet, otherwise updates that row.
     */
    public void createOrUpdate(ReasonModel model) {
        try {
            reasonDao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    public void createOrUpdate(List<ReasonModel> models) {
        try {
            for (ReasonModel model : models) {
                reasonDao.createOrUpdate(model);
            }
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    public int update(ReasonModel model) {
        try {
            return reasonDao.update(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int delete(ReasonModel model) {
        try {
            return reasonDao.delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Deletes row by row through delete(), whose own catch lets the loop go on past a single
     * failed delete; only a failure of the first query lands in this catch.
     */
    public void deleteAll() {
        try {
            List<ReasonModel> models = this.reasonDao.queryForAll();
            for (ReasonModel model : models) {
                delete(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public ReasonModel getById(int id) {
        try {
            return reasonDao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<ReasonModel> getReasons(OrderStatus orderStatus) {
        try {
            // orderStatus must not be null; every status other than REFUSED gets the not-delivered
            // list.
            if (orderStatus.equals(OrderStatus.REFUSED)) {
                return this.reasonDao.queryBuilder().orderBy("nameEN", true).where().eq("type", ReasonModel.REFUSED).query();
            } else {
                // Two queries keep Other last: names Closed, Other, Absent come back as Absent,
                // Closed, Other.
                List<ReasonModel> reasonModels = this.reasonDao.queryBuilder().orderBy("nameEN", true).where().eq("type", ReasonModel.NOT_DELIVERED).and().ne("nameEN", "Other").query();
                reasonModels.addAll(this.reasonDao.queryBuilder().orderBy("nameEN", true).where().eq("type", ReasonModel.NOT_DELIVERED).and().eq("nameEN", "Other").query());
                return reasonModels;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public List<ReasonModel> getAll() {
        try {
            // Sorts by type first, then by English name within each type.
            return this.reasonDao.queryBuilder().orderBy("type", true).orderBy("nameEN", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
}
