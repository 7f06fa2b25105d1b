/*
 * Plain data holder for one delivered order: vendor id, name, an awb string, creation and delivery
 * dates and a vendor image string. Values come in through the constructor or setters and go out
 * through getters. Dates are kept as text, with no parsing or checking.
 */
package com.zalronix.fourun_driver.models;

public class DeliveredOrder {

    private int vendorId;
    private String name;
    private String deliveredDate;
    private String createdDate;
    private String awb;
    private String vendorImage;

    public DeliveredOrder() {
    }

    /**
     * Argument order differs from field order: awb comes second and createdDate comes before
     * deliveredDate, so positional calls must follow this signature.
     */
    public DeliveredOrder(int vendorId, String awb, String name, String createdDate, String deliveredDate, String vendorImage) {
        this.vendorId = vendorId;
        this.awb = awb;
        this.name = name;
        this.createdDate = createdDate;
        this.deliveredDate = deliveredDate;
        this.vendorImage = vendorImage;
    }


    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }


    public String getAwb() {
        return awb;
    }

    public void setAwb(String awb) {
        this.awb = awb;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getDeliveredDate() {
        return deliveredDate;
    }

    public void setDeliveredDate(String deliveredDate) {
        this.deliveredDate = deliveredDate;
    }

    public String getVendorImage() {
        return vendorImage;
    }

    public void setVendorImage(String vendorImage) {
        this.vendorImage = vendorImage;
    }
}
