/*
 * Holds a grocery's code and coordinates, read-only after parsing.
 */
package com.zalronix.fourun_driver.models;

/**
 * A grocery customer and its location.
 */
public class Grocery {
    /**
     * No setters: the values come only from the parsed answer.
     */
    private String code;

    private double latitude;

    private double longitude;

    public Grocery() {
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
