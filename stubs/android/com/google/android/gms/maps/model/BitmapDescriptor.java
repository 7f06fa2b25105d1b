/* Stand-in for the map renderer (see GoogleMap): a marker's icon, which it does not draw. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
