/*
 * Listener that receives an ETA and a distance, both as strings.
 */
package com.zalronix.fourun_driver.interfaces;

public interface ETAResultListener {
    void onETAResult(String eta, String distance);
}
