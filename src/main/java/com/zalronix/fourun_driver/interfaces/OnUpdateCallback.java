/*
 * Callback with two no-argument outcomes, onChange and onFail.
 */
package com.zalronix.fourun_driver.interfaces;

public interface OnUpdateCallback {

    public void onChange();
    public void onFail();
}
