/*
 * Holds one driver position. It is saved by LocationRepository while offline and also reused as a
 * plain coordinate, as for the warehouse.
 */
package com.zalronix.fourun_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A position of the driver; rows in the "locations" table are the fixes kept while offline.
 */
@DatabaseTable(tableName = "locations")
public class LocationModel {
    /**
     * Generated on insert, so every saved fix gets a new row even when its coordinates repeat.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    /**
     * Settable but with no getter here; it is only stored with the row.
     */
    @DatabaseField
    private float accuracy;

    /**
     * Stored as text with no parsing here, so its format is up to whoever sets it.
     */
    @DatabaseField
    private String timeStamp;

    /**
     * Used both by ORMLite when reading rows and by callers that fill the fields through setters.
     */
    public LocationModel() {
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

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
