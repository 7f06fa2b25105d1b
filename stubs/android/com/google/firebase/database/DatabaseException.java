/*
 * Stand-in (see FirebaseDatabase): what the client throws for a path it refuses.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
