/*
 * Start-up settings kept as an ORMLite row in the "initApp" table: update flags and type, scan,
 * old-location and alive intervals, warehouse coordinates, arrive and fail distances, a scan
 * behavior string, and daily start and end times held as "HH:mm:ss" text. The vendor and reason
 * lists live in memory only, because they have no @DatabaseField. getStart and getEnd turn the
 * time strings into Calendar values for the current day on every call. They report and log bad
 * input instead of throwing.
 */
package com.zalronix.fourun_driver.models;

import android.util.Log;

import com.zalronix.fourun_driver.utilities.Helper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.List;

@DatabaseTable(tableName = "initApp")
public class InitAppModel {


    /**
     * Plain string constants that no method in this class compares against; updateType is an
     * unrestricted String.
     */
    public static final String FORCE = "FORCE";
    public static final String SILENT = "SILENT";
    public static final String WARNING = "WARNING";
    private String TAG = InitAppModel.class.getSimpleName();
    /**
     * ORMLite generates this key when the row is inserted and writes it back into the object.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private boolean mandatory;

    @DatabaseField
    private boolean update;

    @DatabaseField
    private String updateType;

    @DatabaseField
    private int scanInterval;

    @DatabaseField
    private int oldLocationInterval;

    @DatabaseField
    private int aliveInterval;

    @DatabaseField
    private double warehouseLatitude;

    @DatabaseField
    private double warehouseLongitude;

    @DatabaseField
    private String startTime;

    @DatabaseField
    private String endTime;

    @DatabaseField
    private String scanBehavior;

    /**
     * Not a database column, so a row reloaded from the table comes back with vendors and reasons
     * null.
     */
    private List<VendorModel> vendors;

    private List<ReasonModel> reasons;

    @DatabaseField
    private int arriveDistance;

    @DatabaseField
    private int failDistance;

    /**
     * Cache fields for the Calendar values. getStart and getEnd rebuild them on every call, so a
     * value given to setStart or setEnd is replaced by the next getter call.
     */
    private Calendar start;

    private Calendar end;

    public InitAppModel() {
    }

    /**
     * Argument order differs from field order: arriveDistance and failDistance come right after
     * id, and the warehouse coordinates come before the time strings.
     */
    public InitAppModel(int id, int arriveDistance, int failDistance, boolean mandatory, boolean update, String updateType, int scanInterval,
                        int oldLocationInterval, int aliveInterval, double warehouseLatitude, double warehouseLongitude,String startTime, String endTime,
                        String scanBehavior, List<VendorModel> vendors, List<ReasonModel> reasons) {
        this.id = id;
        this.mandatory = mandatory;
        this.update = update;
        this.updateType = updateType;
        this.scanInterval = scanInterval;
        this.oldLocationInterval = oldLocationInterval;
        this.aliveInterval = aliveInterval;
        this.warehouseLatitude = warehouseLatitude;
        this.warehouseLongitude = warehouseLongitude;
        this.startTime = startTime;
        this.endTime = endTime;
        this.scanBehavior = scanBehavior;
        this.vendors = vendors;
        this.reasons = reasons;
        this.arriveDistance = arriveDistance;
        this.failDistance = failDistance;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }

    public int getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

    public int getArriveDistance() {
        return arriveDistance;
    }

    public void setArriveDistance(int arriveDistance) {
        this.arriveDistance = arriveDistance;
    }

    public int getFailDistance() {
        return failDistance;
    }

    public void setFailDistance(int failDistance) {
        this.failDistance = failDistance;
    }

    public int getOldLocationInterval() {
        return oldLocationInterval;
    }

    public void setOldLocationInterval(int oldLocationInterval) {
        this.oldLocationInterval = oldLocationInterval;
    }

    public int getAliveInterval() {
        return aliveInterval;
    }

    public void setAliveInterval(int aliveInterval) {
        this.aliveInterval = aliveInterval;
    }

    public double getWarehouseLatitude() {
        return warehouseLatitude;
    }

    public double getWarehouseLongitude() {
        return warehouseLongitude;
    }

    public List<VendorModel> getVendors() {
        return vendors;
    }

    public void setVendors(List<VendorModel> vendors) {
        this.vendors = vendors;
    }

    public List<ReasonModel> getReasons() {
        return reasons;
    }

    public void setReasons(List<ReasonModel> reasons) {
        this.reasons = reasons;
    }

    public void setWarehouseLatitude(double warehouseLatitude) {
        this.warehouseLatitude = warehouseLatitude;
    }

    public void setWarehouseLongitude(double warehouseLongitude) {
        this.warehouseLongitude = warehouseLongitude;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getScanBehavior() {
        return scanBehavior;
    }

    public void setScanBehavior(String scanBehavior) {
        this.scanBehavior = scanBehavior;
    }

    /**
     * Scan behavior values as text, and scanBehavior is never checked against them in this class.
     */
    public static final String ALWAYS_SCAN = "ALWAYS" ;
    public static final String NEVER_SCAN = "NEVER" ;
    public static final String SCHEDULED_SCAN = "SCHEDULED" ;

    /**
     * Starts from the current date and time, then overwrites hour, minute and second from
     * startTime split on ":". For "08:30:15" the result is today at 08:30:15, with milliseconds
     * left from the moment of the call.
     */
    public Calendar getStart() {
        this.start = Calendar.getInstance();
        try {
            // A null startTime, fewer than three parts or a non-numeric part throws here or below.
            // The catch then returns the calendar with only the fields set so far, so for "08:30"
            // hour and minute are set, s[2] fails, and seconds keep the current value.
            String[] s = getStartTime().split(":");
                this.start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s[0]));
                this.start.set(Calendar.MINUTE, Integer.valueOf(s[1]));
                this.start.set(Calendar.SECOND, Integer.valueOf(s[2]));
        }catch (Exception ex){
            Helper.reportException(ex);
            // The failure is reported and logged but not rethrown, so callers always get a
            // Calendar and cannot tell a parsed time from a fallback.
            Log.e(TAG, "getStart: ",ex );
        }
        return start;
    }

    public void setStart(Calendar start) {
        this.start = start;
    }

    /**
     * Same parsing and failure handling as getStart, applied to endTime. Nothing compares end with
     * start, so an end of "06:00:00" against a start of "22:00:00" lands on the same day with end
     * earlier than start.
     */
    public Calendar getEnd() {
        this.end = Calendar.getInstance();
        try {
            String[] s = getEndTime().split(":");
                this.end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(s[0]));
                this.end.set(Calendar.MINUTE, Integer.valueOf(s[1]));
                this.end.set(Calendar.SECOND, Integer.valueOf(s[2]));

        }catch (Exception ex){
            Helper.reportException(ex);
            Log.e(TAG, "getEnd: ",ex );
        }

        return end;
    }

    public void setEnd(Calendar end) {
        this.end = end;
    }

}
