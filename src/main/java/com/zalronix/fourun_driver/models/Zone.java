package com.zalronix.fourun_driver.models;

import java.util.List;

/**
 * A zone's outline, each point a [latitude, longitude] list.
 */
public class Zone {
    private List<List<Double>> points;

    public Zone() {
    }

    public List<List<Double>> getPoints() {
        return points;
    }
}
