/* Stand-in for the map renderer (see GoogleMap): the map's controls, which it does not draw. */
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }
}
