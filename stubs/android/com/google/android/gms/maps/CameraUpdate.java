/* Stand-in for the map renderer (see GoogleMap): where the camera should go. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    CameraUpdate(LatLngBounds bounds) {
    }
}
