// Stand-in for the Google Maps SDK, written for this app: makes marker looks from hues.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.MapsInitializer;

public class BitmapDescriptorFactory {
    /**
     * Only red and green are defined here; the SDK also has hues such as HUE_AZURE, HUE_BLUE and
     * HUE_YELLOW.
     */
    public static final float HUE_RED = 0.0f;
    public static final float HUE_GREEN = 120.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        if (!MapsInitializer.isInitialized()) {
            throw new IllegalStateException("MapsInitializer.initialize was not called");
        }
        return new BitmapDescriptor(hue);
    }
}
