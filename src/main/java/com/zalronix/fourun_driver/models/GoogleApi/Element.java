/*
 * Holds one origin–destination cell with its own status, separate from the response's overall
 * status.
 */
package com.zalronix.fourun_driver.models.GoogleApi;

/**
 * The travel time and distance from one origin to one destination.
 */
public class Element {
    private String status;

    private Data duration;

    /**
     * Has a getter only; it stays null when the answer omits it.
     */
    private Data distance;

    public Element() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Data getDuration() {
        return duration;
    }

    public void setDuration(Data duration) {
        this.duration = duration;
    }

    public Data getDistance() {
        return distance;
    }
}
