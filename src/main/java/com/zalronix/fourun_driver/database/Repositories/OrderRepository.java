/*
 * Reads and writes OrderModel rows through a DAO taken from the DatabaseManager helper. Every
 * status-based getter goes through getByStatus, which builds one query: status IN the given
 * OrderStatus values, optionally ANDed with a barcode LIKE match. Several public names map to the
 * same status set, so changing a set in one place changes all the callers of that method.
 */
package com.zalronix.fourun_driver.database.Repositories;

import android.content.Context;
import android.util.Log;

import com.zalronix.fourun_driver.database.DatabaseManager;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.zalronix.fourun_driver.models.OrderModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the ORMLite DAO for OrderModel; SQL errors are logged and turned into 0, null or an empty
 * list. The filtered forms keep the orders whose barcode contains the given text.
 */
public class OrderRepository {
    public static String TAG = "OrderRepository";
    /**
     * Null if the constructor's lookup throws. Every method would then throw NullPointerException
     * outside its catch.
     */
    private Dao<OrderModel, Integer> orderDao;

    public OrderRepository(Context context) {
        try {
            DatabaseManager manager = new DatabaseManager();
            orderDao = manager.getHelper(context).getOrderDao();
        } catch (SQLException e) {
            Log.e(TAG, "OrderRepository: ", e);
        }
    }

    public void createOrUpdate(OrderModel model) {
        try {
            // Inserts when no row has the model's id and updates that row otherwise.
            orderDao.createOrUpdate(model);
        } catch (SQLException e) {
            Log.e(TAG, "createOrUpdate: ", e);
        }
    }

    public int update(OrderModel model) {
        try {
            // Returns the rows changed: 0 when no row has this id, and also 0 after a logged
            // error.
            return orderDao.update(model);
        } catch (SQLException e) {
            Log.e(TAG, "update: ", e);
            return 0;
        }
    }

    public int deleteById(int id) {
        try {
            // 0 means either no row had this id or the delete failed.
            return orderDao.deleteById(id);
        } catch (SQLException e) {
            Log.e(TAG, "deleteById: ", e);
            return 0;
        }
    }

    public OrderModel getById(int id) {
        try {
            // Null both when no row has the id and after an error.
            return orderDao.queryForId(id);
        } catch (SQLException e) {
            Log.e(TAG, "getById: ", e);
            return null;
        }
    }

    public OrderModel getByBarCode(String barcode) {
        try {
            // SelectArg binds the barcode as a query parameter, so quotes in it cannot alter the
            // SQL. Only the first matching row is returned.
            return orderDao.queryBuilder().where().eq("barcode", new SelectArg(barcode)).queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "getByBarCode: ", e);
            return null;
        }
    }

    public List<OrderModel> getOrders() {
        try {
            // Unfiltered: every stored order, whatever its status.
            return orderDao.queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "getOrders: ", e);
            return new ArrayList<>();
        }
    }

    /**
     * Orders to load and confirm: assigned to the driver, not yet in the vehicle.
     */
    public List<OrderModel> getNonConfirmedOrders() {
        // Gives the same query as getAssignedOrders.
        return getByStatus(null, OrderStatus.ASSIGNED);
    }

    /**
     * A filter of "12" keeps only ASSIGNED orders whose barcode contains 12, such as "A123".
     */
    public List<OrderModel> getNonConfirmedOrders(String filter) {
        return getByStatus(filter, OrderStatus.ASSIGNED);
    }

    public List<OrderModel> getAssignedOrders() {
        // Gives the same result as getNonConfirmedOrders with no filter.
        return getByStatus(null, OrderStatus.ASSIGNED);
    }

    /**
     * Orders in the vehicle, not delivered ones included since they are tried again.
     */
    public List<OrderModel> getInVehicleOrders() {
        // Four statuses go into one IN clause. An order in any of them counts as in the vehicle.
        return getByStatus(null, OrderStatus.OUT_FOR_DELIVERY, OrderStatus.DRIVING_TO_CUSTOMER, OrderStatus.ARRIVED, OrderStatus.NOT_DELIVERED);
    }

    public List<OrderModel> getDeliveredOrders() {
        return getByStatus(null, OrderStatus.DELIVERED);
    }

    public List<OrderModel> getRefusedOrders() {
        return getByStatus(null, OrderStatus.REFUSED);
    }

    public List<OrderModel> getRefusedOrders(String filter) {
        return getByStatus(filter, OrderStatus.REFUSED);
    }

    public List<OrderModel> getNotDeliveredOrders() {
        return getByStatus(null, OrderStatus.NOT_DELIVERED);
    }

    public List<OrderModel> getNotDeliveredOrders(String filter) {
        return getByStatus(filter, OrderStatus.NOT_DELIVERED);
    }

    private List<OrderModel> getByStatus(String filter, OrderStatus... statuses) {
        try {
            // The varargs become the IN list, so one status gives a plain equality match. An empty
            // array would give an IN clause with nothing in it.
            Where<OrderModel, Integer> where = orderDao.queryBuilder().where().in("status", Arrays.asList(statuses));
            // A null filter skips the barcode condition. An empty string gives "%%", which matches
            // every non-null barcode. A % or _ typed in the filter acts as a wildcard.
            if (filter != null) {
                where.and().like("barcode", new SelectArg("%" + filter + "%"));
            }
            // Runs the built query. Any SQL error below yields an empty list rather than null.
            return where.query();
        } catch (SQLException e) {
            Log.e(TAG, "getByStatus: ", e);
            return new ArrayList<>();
        }
    }
}
