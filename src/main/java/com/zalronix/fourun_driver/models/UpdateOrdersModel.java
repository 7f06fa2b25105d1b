/*
 * Bundles a list of OrderModel records with two lists of integer ids, deletedOrders and
 * confirmOrders, plus a timestamp kept as text. The lists are held by reference exactly as passed,
 * with no copying, null checks or duplicate removal.
 */
package com.zalronix.fourun_driver.models;

import java.util.List;

public class UpdateOrdersModel {
    private List<OrderModel> orders;
    private List<Integer> deletedOrders;
    private List<Integer> confirmOrders;
    private String timestamp;

    public UpdateOrdersModel() {
    }

    /**
     * Any of these lists may be null, and the getters return whatever was stored, so callers must
     * check before iterating.
     */
    public UpdateOrdersModel(List<OrderModel> orders, List<Integer> deletedOrders, List<Integer> confirmOrders, String timestamp) {
        this.orders = orders;
        this.deletedOrders = deletedOrders;
        this.confirmOrders = confirmOrders;
        this.timestamp = timestamp;
    }

    public List<OrderModel> getOrders() {
        return orders;
    }

    public void setOrders(List<OrderModel> orders) {
        this.orders = orders;
    }

    public List<Integer> getDeletedOrders() {
        return deletedOrders;
    }

    public void setDeletedOrders(List<Integer> deletedOrders) {
        this.deletedOrders = deletedOrders;
    }

    public List<Integer> getConfirmOrders() {
        return confirmOrders;
    }

    public void setConfirmOrders(List<Integer> confirmOrders) {
        this.confirmOrders = confirmOrders;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
