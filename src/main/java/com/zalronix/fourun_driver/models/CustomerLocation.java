/*
 * Holds a customer's position, its type and when it was taken, as one row of customer_locations.
 * It has setters for each column but getters only for clientCode.
 */
package com.zalronix.fourun_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A customer's location saved by client code; rows in the "customer_locations" table wait to be sent.
 */
@DatabaseTable(tableName = "customer_locations")
public class CustomerLocation {
    /**
     * The database assigns the id on insert; it stays 0 until then.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private String locationType;

    /**
     * Kept as text, with no format check here.
     */
    @DatabaseField
    private String timeStamp;

    @DatabaseField
    private String clientCode;

    /**
     * ORMLite needs a no-argument constructor to build rows it reads.
     */
    public CustomerLocation() {
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }
}
