/*
 * Holds the parts of the customers answer. There are no setters, so any part missing from the
 * answer stays null for callers.
 */
package com.zalronix.fourun_driver.models;

import java.util.List;

/**
 * The driver's customers and zones and the warehouse, as get_driver_customers answers them.
 */
public class CustomersResponse {
    private List<Zone> zones;

    private List<Grocery> groceries;

    private List<Subscriber> subscribers;

    /**
     * Reuses LocationModel only as a latitude and longitude pair; it is not a stored row here.
     */
    private LocationModel warehouse;

    public CustomersResponse() {
    }

    public List<Zone> getZones() {
        return zones;
    }

    public List<Grocery> getGroceries() {
        return groceries;
    }

    public List<Subscriber> getSubscribers() {
        return subscribers;
    }

    public LocationModel getWarehouse() {
        return warehouse;
    }
}
