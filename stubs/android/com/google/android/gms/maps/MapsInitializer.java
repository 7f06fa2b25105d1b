/* Stand-in for the map renderer (see GoogleMap): there is nothing to initialise. */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
