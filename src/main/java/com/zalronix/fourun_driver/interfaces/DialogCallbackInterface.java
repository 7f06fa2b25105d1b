/*
 * Callback with a single no-argument run method and no result.
 */
package com.zalronix.fourun_driver.interfaces;

public interface DialogCallbackInterface{
    void run();
}
