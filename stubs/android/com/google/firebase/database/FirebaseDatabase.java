/*
 * Stand-in for the realtime database client (the database library is not served): a small
 * working client of the database's REST face. Its address is the setting firebase.database.url
 * (a system property), by default the stub server of stubs/server on this machine.
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase(System.getProperty("firebase.database.url", "http://127.0.0.1:8089"));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(url, "");
    }
}
