/*
 * Holds one status change for an order, with the reason, payment, position, note and national id
 * sent with it. The full constructor fills every field at once; the setters change only id, status
 * and position.
 */
package com.zalronix.fourun_driver.models;

import com.zalronix.fourun_driver.enums.OrderStatus;

/**
 * One order status change, sent as an element of the orders JSON of update_order_status.
 */
public class OrderVolleyModel {
    private int orderId;

    /**
     * Carries the same enum values that OrderRepository filters on.
     */
    private OrderStatus status;

    /**
     * An int, so 0 is sent when no reason applies.
     */
    private int reasonId;

    private String paymentMethod;

    private double paidAmount;

    private double latitude;

    private double longitude;

    private String note;

    private String nationalId;

    public OrderVolleyModel() {
    }

    /**
     * Fields are assigned in parameter order, so swapping latitude and longitude here would go
     * unnoticed.
     */
    public OrderVolleyModel(int orderId, OrderStatus status, int reasonId, String paymentMethod, double paidAmount,
                            double latitude, double longitude, String note, String nationalId) {
        this.orderId = orderId;
        this.status = status;
        this.reasonId = reasonId;
        this.paymentMethod = paymentMethod;
        this.paidAmount = paidAmount;
        this.latitude = latitude;
        this.longitude = longitude;
        this.note = note;
        this.nationalId = nationalId;
    }

    /**
     * Only these four fields can change after construction.
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setStatus(OrderStatus status) {
        this.status = status;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
