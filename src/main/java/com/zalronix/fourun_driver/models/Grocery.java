package com.zalronix.fourun_driver.models;

/**
 * A grocery customer and its location.
 */
public class Grocery {
    private String code;

    private double latitude;

    private double longitude;

    public Grocery() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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
}
