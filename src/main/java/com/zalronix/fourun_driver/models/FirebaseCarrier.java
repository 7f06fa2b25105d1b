package com.zalronix.fourun_driver.models;

/**
 * A carrier as the realtime database keeps it under carriers/<code>: its backend address and type.
 */
public class FirebaseCarrier {
    private String url;

    private String type;

    public FirebaseCarrier() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
