/*
 * Stand-in (see FirebaseDatabase): a path in the database, refusing keys the real client refuses;
 * a single value event reads <database url>/<path>.json over HTTP off the main thread and answers
 * on the main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DatabaseReference {
    private final String url;
    private final String path;

    DatabaseReference(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // as the real client, a key may not hold '.', '#', '$', '[' or ']'
        if (pathString.matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + pathString);
        }
        return new DatabaseReference(url, path + "/" + pathString);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder encoded = new StringBuilder();
                    for (String part : path.split("/")) {
                        if (!part.isEmpty()) {
                            encoded.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + encoded + ".json").openConnection();
                    if (connection.getResponseCode() != 200) {
                        throw new IllegalStateException("HTTP " + connection.getResponseCode());
                    }
                    final JsonElement value;
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                        value = new JsonParser().parse(reader);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataChange(new DataSnapshot(value));
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, including a non-200 answer or no network, reaches onCancelled
                    // here; the library's client waits while offline and cancels a read only when
                    // the server refuses it.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(new DatabaseError(e.toString()));
                        }
                    });
                }
            }
        }).start();
    }
}
