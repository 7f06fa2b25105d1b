/*
 * The outer status covers the whole request, separate from each element's own status.
 */
package com.zalronix.fourun_driver.models.GoogleApi;

import java.util.List;

/**
 * A distance matrix answer: one row per origin.
 */
public class GoogleApiResponse {
    private String status;

    /**
     * Rows follow the order of the origins, and each row holds one element per destination.
     */
    private List<Row> rows;

    public GoogleApiResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<Row> getRows() {
        return rows;
    }
}
