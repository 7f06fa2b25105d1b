/*
 * Opens the SQLite database "Fourun.db" through OrmLite, creates its nine tables on first install,
 * and migrates the orders table when an older schema version is found. Callers get data-access
 * objects from the getters, which create each DAO on first request and return the same instance
 * afterwards. The plain Dao variants throw checked SQLException, while the RuntimeExceptionDao
 * variants throw unchecked exceptions instead. ClearAll empties every table and keeps the schema.
 */
package com.zalronix.fourun_driver.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalronix.fourun_driver.models.CustomerLocation;
import com.zalronix.fourun_driver.models.DashboardModel;
import com.zalronix.fourun_driver.models.InitAppModel;
import com.zalronix.fourun_driver.models.LocationModel;
import com.zalronix.fourun_driver.models.NotificationModel;
import com.zalronix.fourun_driver.models.OrderModel;
import com.zalronix.fourun_driver.models.ReasonModel;
import com.zalronix.fourun_driver.models.UserModel;
import com.zalronix.fourun_driver.models.VendorModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    // name of the database file
    private static final String DATABASE_NAME   = "Fourun.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION   = 3;

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private Context context;

    // the DAO cache
    private Dao<LocationModel, Integer> locationDao        = null;
    private Dao<CustomerLocation, Integer> customerLocationDao      = null;
    private Dao<DashboardModel, Integer> dashboardDao       = null;
    private Dao<OrderModel, Integer> orderDao           = null;
    private Dao<UserModel, Integer> userDao      = null;
    private Dao<VendorModel,Integer> vendorDao       = null;
    private Dao<ReasonModel, Integer> reasonDao    = null;
    private Dao<InitAppModel, Integer> initAppDao    = null;
    private Dao<NotificationModel, Integer> notificationDao    = null;

    /**
     * These cache the same nine entity types as the checked DAOs, in separate fields; OrmLite's
     * RuntimeExceptionDao rethrows SQLException as an unchecked exception.
     */
    private RuntimeExceptionDao<LocationModel, Integer> locationRuntimeDao        = null;
    private RuntimeExceptionDao<CustomerLocation, Integer> customerLocationRuntimeDao      = null;
    private RuntimeExceptionDao<DashboardModel, Integer> dashboardRuntimeDao       = null;
    private RuntimeExceptionDao<OrderModel, Integer> orderRuntimeDao           = null;
    private RuntimeExceptionDao<UserModel, Integer> driverRuntimeDao      = null;
    private RuntimeExceptionDao<VendorModel,Integer> vendorRuntimeDao       = null;
    private RuntimeExceptionDao<ReasonModel, Integer> reasonRuntimeDao    = null;
    private RuntimeExceptionDao<InitAppModel, Integer> initAppRuntimeDao    = null;
    private RuntimeExceptionDao<NotificationModel, Integer> notificationRuntimeDao    = null;

    public DatabaseHelper(Context context) {
        // The null argument selects the default cursor factory; an installed database with a lower
        // version than DATABASE_VERSION triggers onUpgrade when opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {

        // Runs only when the database file does not exist yet; any table failure is rethrown as a
        // RuntimeException, which stops the database from opening instead of handing callers a
        // schema with missing tables.
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, UserModel.class);
            TableUtils.createTable(connectionSource, VendorModel.class);
            TableUtils.createTable(connectionSource, ReasonModel.class);
            TableUtils.createTable(connectionSource, LocationModel.class);
            TableUtils.createTable(connectionSource, CustomerLocation.class);
            TableUtils.createTable(connectionSource, DashboardModel.class);
            TableUtils.createTable(connectionSource, InitAppModel.class);
            TableUtils.createTable(connectionSource, OrderModel.class);
            TableUtils.createTable(connectionSource, NotificationModel.class);

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
        Log.i(DatabaseHelper.class.getName(), "created new entries in onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVer, int newVer) {

        // Migration steps are chosen by the old version and add up: from 1, both zoneName and
        // attempts are added; from 2, only attempts. Each step's failure is logged and skipped, so
        // the next step still runs and onUpgrade itself never throws.
        try {
            if (oldVer == 1) {
                // ALTER TABLE keeps existing rows, and the new column is null for them.
                getOrderDao().executeRaw("ALTER TABLE `orders` ADD COLUMN zoneName VARCHAR;");
            }
            Log.d(TAG, "onUpgrade: from database version ==> " + oldVer);
        } catch ( Exception e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
        }
        if (oldVer <= 2) {
            try {
                // attempts is added with default NULL, so orders stored before the upgrade have no
                // attempt count.
                getOrderDao().executeRaw("ALTER TABLE `orders` ADD COLUMN attempts INT DEFAULT NULL;");
            } catch (Exception e) {
                Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            }
        }
    }

    public void ClearAll() {

        // Deletes every row from all nine tables but leaves the tables in place; a failure stops
        // at that table, leaves the later tables uncleared, and is only printed.
        try {
            TableUtils.clearTable(connectionSource, UserModel.class);
            TableUtils.clearTable(connectionSource, VendorModel.class);
            TableUtils.clearTable(connectionSource, ReasonModel.class);
            TableUtils.clearTable(connectionSource, LocationModel.class);
            TableUtils.clearTable(connectionSource, CustomerLocation.class);
            TableUtils.clearTable(connectionSource, DashboardModel.class);
            TableUtils.clearTable(connectionSource, InitAppModel.class);
            TableUtils.clearTable(connectionSource, OrderModel.class);
            TableUtils.clearTable(connectionSource, NotificationModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() {
        super.close();
        locationDao = null;
    }

    /**
     * Each getter creates its DAO through OrmLite on the first call and returns the cached
     * instance afterwards; if creation throws SQLException, the field stays null and the next call
     * tries again.
     */
    public Dao<LocationModel, Integer> getLocationDao() throws SQLException {
        if (locationDao == null) {
            locationDao = getDao(LocationModel.class);
        }
        return locationDao;
    }


    public Dao<CustomerLocation, Integer> getCustomerLocationDao() throws SQLException {
        if (customerLocationDao == null) {
            customerLocationDao = getDao(CustomerLocation.class);
        }
        return customerLocationDao;
    }


    public Dao<DashboardModel, Integer> getDashboardDao() throws SQLException {
        if (dashboardDao == null) {
            dashboardDao = getDao(DashboardModel.class);
        }
        return dashboardDao;
    }


    public Dao<UserModel, Integer> getUserDao() throws SQLException {
        if (userDao == null) {
            userDao = getDao(UserModel.class);
        }
        return userDao;
    }

    public Dao<VendorModel, Integer> getVendorDao() throws SQLException {
        if (vendorDao == null) {
            vendorDao = getDao(VendorModel.class);
        }
        return vendorDao;
    }
    public Dao<ReasonModel, Integer> getReasonDao() throws SQLException {
        if (reasonDao == null) {
            reasonDao = getDao(ReasonModel.class);
        }
        return reasonDao;
    }

    public Dao<InitAppModel, Integer> getInitAppDao() throws SQLException {
        if (initAppDao == null) {
            initAppDao = getDao(InitAppModel.class);
        }
        return initAppDao;
    }


    /**
     * onUpgrade also uses this getter, so during migration it builds and caches the OrderModel DAO
     * from inside the open-helper callback.
     */
    public Dao<OrderModel, Integer> getOrderDao() throws SQLException {
        if (orderDao == null) {
            orderDao = getDao(OrderModel.class);
        }
        return orderDao;
    }

    public Dao<NotificationModel, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(NotificationModel.class);
        }
        return notificationDao;
    }
    /**
     * The runtime getters follow the same lazy pattern without a checked exception; a failure to
     * create the DAO surfaces as a runtime exception.
     */
    public RuntimeExceptionDao<LocationModel, Integer> getLocationRuntimeDao() {
        if (locationRuntimeDao == null) {
            locationRuntimeDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationRuntimeDao;
    }

    public RuntimeExceptionDao<CustomerLocation, Integer> getCustomerLocationRuntimeDao() {
        if (customerLocationRuntimeDao == null) {
            customerLocationRuntimeDao = getRuntimeExceptionDao(CustomerLocation.class);
        }
        return customerLocationRuntimeDao;
    }

    public RuntimeExceptionDao<DashboardModel, Integer> getDashboardRuntimeDao() {
        if (dashboardRuntimeDao == null) {
            dashboardRuntimeDao = getRuntimeExceptionDao(DashboardModel.class);
        }
        return dashboardRuntimeDao;
    }

    /**
     * Returns the runtime DAO for UserModel, cached in driverRuntimeDao.
     */
    public RuntimeExceptionDao<UserModel, Integer> getUserRuntimeDao() {
        if (driverRuntimeDao == null) {
            driverRuntimeDao = getRuntimeExceptionDao(UserModel.class);
        }
        return driverRuntimeDao;
    }


    public RuntimeExceptionDao<VendorModel, Integer> getVendorRuntimeDao() {
        if (vendorRuntimeDao == null) {
            vendorRuntimeDao = getRuntimeExceptionDao(VendorModel.class);
        }
        return vendorRuntimeDao;
    }
    public RuntimeExceptionDao<ReasonModel, Integer> getReasonRuntimeDao() {
        if (reasonRuntimeDao == null) {
            reasonRuntimeDao = getRuntimeExceptionDao(ReasonModel.class);
        }
        return reasonRuntimeDao;
    }
    public RuntimeExceptionDao<InitAppModel, Integer> getInitAppRuntimeDao() {
        if (initAppRuntimeDao == null) {
            initAppRuntimeDao = getRuntimeExceptionDao(InitAppModel.class);
        }
        return initAppRuntimeDao;
    }

    /**
     * Checked and runtime DAOs for the same model live in separate fields, so getOrderDao and
     * getOrderRuntimeDao return distinct objects over the same orders table.
     */
    public RuntimeExceptionDao<OrderModel, Integer> getOrderRuntimeDao() {
        if (orderRuntimeDao == null) {
            orderRuntimeDao = getRuntimeExceptionDao(OrderModel.class);
        }
        return orderRuntimeDao;
    }

    public RuntimeExceptionDao<NotificationModel, Integer> getNotificationRuntimeDao() {
        if (notificationRuntimeDao == null) {
            notificationRuntimeDao = getRuntimeExceptionDao(NotificationModel.class);
        }
        return notificationRuntimeDao;
    }
}
