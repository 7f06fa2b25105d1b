package com.zalronix.fourun_driver.models;

/**
 * Every backend answer: status OK or FAIL, an optional message and the payload in Gson's generic form.
 */
public class DataResponse {
    private String status;

    private String message;

    private Object payload;

    public DataResponse() {
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
