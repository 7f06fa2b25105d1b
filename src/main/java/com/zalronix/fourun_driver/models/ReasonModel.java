package com.zalronix.fourun_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A reason for a failed delivery, stored in the "reasons" table; type is REFUSED or NOT_DELIVERED.
 * selected has no DatabaseField: it is the in-memory choice of ReasonsAdapter.
 */
@DatabaseTable(tableName = "reasons")
public class ReasonModel {
    public static final String REFUSED = "REFUSED";
    public static final String NOT_DELIVERED = "NOT_DELIVERED";

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String nameEN;

    @DatabaseField
    private String nameAR;

    @DatabaseField
    private String type;

    private boolean selected;

    public ReasonModel() {
    }

    public int getId() {
        return id;
    }

    public String getNameEN() {
        return nameEN;
    }

    public String getNameAR() {
        return nameAR;
    }

    public String getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
