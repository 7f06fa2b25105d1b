/*
 * Stand-in for the hosted performance monitoring service (not served): nothing is measured and the
 * connection is handed back as it is.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
