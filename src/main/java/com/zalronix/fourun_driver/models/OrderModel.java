/*
 * One order stored by ORMLite in the "orders" table: name, phone, two address lines, barcode,
 * vendor and zone, coordinates, a COD flag and amount, a reason id and text, an OrderStatus, an
 * InputMethod, date strings, and call and attempt counts. It implements Serializable, so a whole
 * order can pass through Java serialization. Two flags, isChecked and isNotPickedUp, exist only in
 * memory and are never written to the table.
 */
package com.zalronix.fourun_driver.models;

import com.zalronix.fourun_driver.enums.InputMethod;
import com.zalronix.fourun_driver.enums.OrderStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "orders")
public class OrderModel implements Serializable {

    /**
     * The caller supplies this primary key instead of ORMLite generating it, so each order needs
     * an id that is distinct within the table.
     */
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String barcode;

    @DatabaseField
    private String phone;

    @DatabaseField
    private String address1;

    @DatabaseField
    private String address2;

    @DatabaseField
    private int vendorId;

    @DatabaseField
    private double longitude;

    /**
     * reasonId and reason are stored side by side, and nothing here ties the text to the id, so
     * setting one leaves the other unchanged.
     */
    @DatabaseField
    private int reasonId;

    @DatabaseField
    private String reason;

    /**
     * The column takes the field name COD_AMT, while the constructor and setter receive the value
     * as codAmount.
     */
    @DatabaseField
    private double COD_AMT;

    @DatabaseField
    private boolean isCOD;

    @DatabaseField
    private double latitude;

    /**
     * ORMLite stores enum fields by name by default, so renaming an OrderStatus or InputMethod
     * constant leaves rows saved under the old name unmatched.
     */
    @DatabaseField
    private OrderStatus status;

    @DatabaseField
    private InputMethod inputMethod;

    /**
     * All three dates are plain strings, and this class does no parsing or format check on them.
     */
    @DatabaseField
    private String deliveryDate;

    @DatabaseField
    private String lastDeliveredDate;

    @DatabaseField
    private String lastCalledDate;

    @DatabaseField
    private int numberOfCalls;

    private boolean isChecked;

    private boolean isNotPickedUp;

    @DatabaseField
    private String zoneName;

    /**
     * Integer rather than int, so attempts can be null, and unboxing it without a check would
     * throw.
     */
    @DatabaseField
    private Integer attempts;

    /**
     * No method in this class reads these values.
     */
    public static String CASH = "CASH";
    public static String CARD = "CARD";

    public OrderModel() {

    }

    /**
     * Parameter order does not follow field order: zoneName is fifth, between phone and address1,
     * codAmount fills COD_AMT, and attempts comes last although it is assigned first. Many
     * neighbouring parameters share a type, so a swapped argument still compiles.
     */
    public OrderModel(int id, String name, String barcode, String phone, String zoneName,String address1, String address2,
                      int vendorId, double longitude, int reasonId, String reason, double codAmount, boolean isCOD,
                      double latitude, OrderStatus status, InputMethod inputMethod, String deliveryDate,
                      String lastDeliveredDate, String lastCalledDate, int numberOfCalls, boolean isChecked, boolean isNotPickedUp,Integer attempts) {

        this.attempts = attempts;
        this.id = id;
        this.name = name;
        this.barcode = barcode;
        this.phone = phone;
        this.address1 = address1;
        this.address2 = address2;
        this.vendorId = vendorId;
        this.longitude = longitude;
        this.reasonId = reasonId;
        this.reason = reason;
        this.COD_AMT = codAmount;
        this.isCOD = isCOD;
        this.latitude = latitude;
        this.status = status;
        this.inputMethod = inputMethod;
        this.deliveryDate = deliveryDate;
        this.lastDeliveredDate = lastDeliveredDate;
        this.lastCalledDate = lastCalledDate;
        this.numberOfCalls = numberOfCalls;
        this.isChecked = isChecked;
        this.isNotPickedUp = isNotPickedUp;
        this.zoneName = zoneName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getReasonId() {
        return reasonId;
    }

    public void setReasonId(int reasonId) {
        this.reasonId = reasonId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public double getCOD_AMT() {
        return COD_AMT;
    }

    public void setCOD_AMT(double codAmount) {
        this.COD_AMT = codAmount;
    }

    /**
     * The COD flag is stored apart from COD_AMT, and this class does not keep the two consistent.
     */
    public boolean isCOD() {
        return isCOD;
    }

    public void setCOD(boolean COD) {
        isCOD = COD;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public InputMethod getInputMethod() {
        return inputMethod;
    }

    public void setInputMethod(InputMethod inputMethod) {
        this.inputMethod = inputMethod;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getLastDeliveredDate() {
        return lastDeliveredDate;
    }

    public String getLastCalledDate() {
        return lastCalledDate;
    }

    public void setLastCalledDate(String lastCalledDate) {
        this.lastCalledDate = lastCalledDate;
    }

    public void setLastDeliveredDate(String lastDeliveredDate) {
        this.lastDeliveredDate = lastDeliveredDate;
    }

    public int getNumberOfCalls() {
        return numberOfCalls;
    }

    public void setNumberOfCalls(int numberOfCalls) {
        this.numberOfCalls = numberOfCalls;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isNotPickedUp() {
        return isNotPickedUp;
    }

    public void setNotPickedUp(boolean isNotPickedUp) {
        this.isNotPickedUp = isNotPickedUp;
    }


    public Integer getAttempts() {
        return attempts;
    }

    public void setAttempts(Integer attempts) {
        this.attempts = attempts;
    }
}
