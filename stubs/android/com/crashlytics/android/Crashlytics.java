/*
 * Stand-in for the hosted crash reporting service (not served): a reported exception goes to the
 * log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "non-fatal", throwable);
    }
}
