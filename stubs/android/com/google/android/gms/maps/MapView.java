/*
 * Stand-in for the map renderer (see GoogleMap): a plain grey view with a "My location" button,
 * that hands over its GoogleMap once created.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(224, 224, 224));
        Button myLocation = new Button(context);
        myLocation.setText("My location");
        myLocation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.clickMyLocationButton();
            }
        });
        addView(myLocation, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    /**
     * Calls back at once, on the calling thread; the library calls back on the main thread once
     * its map is ready.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
