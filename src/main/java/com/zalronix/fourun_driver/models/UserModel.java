/*
 * Holds the signed-in driver's identity, token, backend address and carrier type, and the last
 * known position with its time and type. Only the id and token lack setters; the other fields are
 * changed after login and saved again in the same row.
 */
package com.zalronix.fourun_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

/**
 * The signed-in driver, stored in the "users" table with the id the server gives; Gson reads it
 * from the login answer's driver.
 */
@DatabaseTable(tableName = "users")
public class UserModel {
    /**
     * The server's id is the key, not a generated one, so saving the same driver again replaces
     * the row instead of adding a second.
     */
    @DatabaseField(id = true)
    private int id;

    /**
     * Has no setter: it changes only when a new login answer is read.
     */
    @DatabaseField
    private String token;

    /**
     * Set after login from outside the answer, so it can differ from the address the login request
     * went to.
     */
    @DatabaseField
    private String baseUrl;

    @DatabaseField
    private String carrierType;

    @DatabaseField
    private String nameAr;

    @DatabaseField
    private String nameEn;

    @DatabaseField
    private String phoneNumber;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    /**
     * ORMLite persists java.util.Date natively, unlike the String timestamps of the other models.
     */
    @DatabaseField
    private Date locationDate;

    @DatabaseField
    private String locationType;

    /**
     * The no-argument constructor lets both ORMLite and Gson build instances.
     */
    public UserModel() {
    }

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(String carrierType) {
        this.carrierType = carrierType;
    }

    public String getNameAr() {
        return nameAr;
    }

    public void setNameAr(String nameAr) {
        this.nameAr = nameAr;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getLocationDate() {
        return locationDate;
    }

    public void setLocationDate(Date locationDate) {
        this.locationDate = locationDate;
    }

    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }
}
