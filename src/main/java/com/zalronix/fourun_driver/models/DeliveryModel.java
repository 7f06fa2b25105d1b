package com.zalronix.fourun_driver.models;

public class DeliveryModel {
    private String vendor;
    private int vendorId;
    /**
     * logo is an int, not an image path or address.
     */
    private int logo;
    private int toDo;
    private int done;

    public DeliveryModel() {
    }

    public DeliveryModel(String vendor,int vendorId, int logo, int toDo, int done) {
        this.vendor = vendor;
        this.vendorId = vendorId;
        this.logo = logo;
        this.toDo = toDo;
        this.done = done;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getLogo() {
        return logo;
    }

    public void setLogo(int logo) {
        this.logo = logo;
    }

    public int getToDo() {
        return toDo;
    }

    public void setToDo(int toDo) {
        this.toDo = toDo;
    }

    public int getDone() {
        return done;
    }

    public void setDone(int done) {
        this.done = done;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }
}
