/*
 * Wraps one UserModel in the field driver, and getDriver returns null until a constructor or
 * setter supplies one.
 */
package com.zalronix.fourun_driver.models;

public class LoginResponse {

    private UserModel driver;

    public LoginResponse() {
    }

    public LoginResponse(UserModel driver) {
        this.driver = driver;
    }

    public UserModel getDriver() {
        return driver;
    }

    public void setDriver(UserModel driver) {
        this.driver = driver;
    }

}
