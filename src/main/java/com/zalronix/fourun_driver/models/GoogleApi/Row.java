package com.zalronix.fourun_driver.models.GoogleApi;

import java.util.List;

/**
 * One origin's results: one element per destination.
 */
public class Row {
    private List<Element> elements;

    public Row() {
    }

    public List<Element> getElements() {
        return elements;
    }
}
