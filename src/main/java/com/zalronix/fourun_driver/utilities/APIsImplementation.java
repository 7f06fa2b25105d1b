/*
 * Sends a GET to the distance matrix service through the app's shared Volley queue. It parses the
 * JSON body with Gson and passes the result, or the error text, to a caller's listener. Both
 * listener callbacks run on the thread Volley delivers on, and only one of them fires per request.
 */
package com.zalronix.fourun_driver.utilities;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalronix.fourun_driver.dataSevice.RequestQueue;
import com.zalronix.fourun_driver.models.GoogleApi.GoogleApiResponse;
import com.google.gson.Gson;

/**
 * Calls to outside web APIs.
 */
public class APIsImplementation {
    /**
     * The query string is appended to this base address in getETA.
     */
    private static final String DISTANCE_MATRIX_URL = "https://maps.googleapis.com/maps/api/distancematrix/json";

    /**
     * onResponse takes Object, so each caller casts it back; getETA always passes a
     * GoogleApiResponse.
     */
    public interface ResponseListener {
        void onResponse(Object response);

        void onError(String message);
    }

    /**
     * Asks the distance matrix for the driving time and distance between two points; the answer
     * reaches the listener as a GoogleApiResponse.
     */
    public static void getETA(Context context, double originLatitude, double originLongitude,
                              double destinationLatitude, double destinationLongitude, final ResponseListener listener) {
        // Coordinates join through plain double-to-string concatenation, so a point at 30.05,
        // 31.23 becomes "origins=30.05,31.23".
        String url = DISTANCE_MATRIX_URL + "?origins=" + originLatitude + "," + originLongitude
                + "&destinations=" + destinationLatitude + "," + destinationLongitude + "&mode=driving";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Gson maps the body onto GoogleApiResponse by field name; unknown fields are
                // ignored and missing ones stay null.
                listener.onResponse(new Gson().fromJson(response, GoogleApiResponse.class));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null error message into the text "null", so onError never
                // receives a null.
                listener.onError(String.valueOf(error.getMessage()));
            }
        });
        // Waits up to 60000 ms per attempt and retries once, with Volley's default backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue.getInstance(context).addToRequestQueue(request);
    }
}
