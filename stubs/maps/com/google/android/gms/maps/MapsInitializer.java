// Stand-in for the Google Maps SDK, written for this app: readies the map classes; marker looks
// (BitmapDescriptorFactory) can be made only after it.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    private static boolean initialized = false;

    /**
     * This returns nothing and only sets the flag that defaultMarker checks; the SDK's initialize
     * returns a status code.
     */
    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
