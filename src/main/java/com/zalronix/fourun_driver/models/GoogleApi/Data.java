/*
 * Carries a number and the text shown for it, as duration and distance in a matrix element.
 */
package com.zalronix.fourun_driver.models.GoogleApi;

/**
 * A value and its readable text.
 */
public class Data {
    private String text;

    /**
     * Has no setter, so only the parser fills it.
     */
    private double value;

    public Data() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getValue() {
        return value;
    }
}
