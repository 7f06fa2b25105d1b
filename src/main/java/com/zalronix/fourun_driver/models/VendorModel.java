package com.zalronix.fourun_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A vendor of orders and the address of its logo, stored in the "vendors" table by the server's id.
 */
@DatabaseTable(tableName = "vendors")
public class VendorModel {
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String image;

    public VendorModel() {
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
