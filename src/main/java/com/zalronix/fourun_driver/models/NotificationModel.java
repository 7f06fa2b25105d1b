package com.zalronix.fourun_driver.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A notification sent to the driver, stored in the "notifications" table by the server's id.
 */
@DatabaseTable(tableName = "notifications")
public class NotificationModel {
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String title;

    @DatabaseField
    private String body;

    @DatabaseField
    private String timeStamp;

    public NotificationModel() {
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getTimeStamp() {
        return timeStamp;
    }
}
