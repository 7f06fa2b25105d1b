/*
 * Holds a subscriber's code and coordinates, filled only when the answer is parsed.
 */
package com.zalronix.fourun_driver.models;

/**
 * A subscriber customer and its location.
 */
public class Subscriber {
    /**
     * There are no setters, so fields absent from the answer keep their defaults: null or 0.0.
     */
    private String code;

    private double latitude;

    private double longitude;

    public Subscriber() {
    }

    public String getCode() {
        return code;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
