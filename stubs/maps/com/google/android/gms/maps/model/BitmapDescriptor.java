// Stand-in for the Google Maps SDK, written for this app: a marker's look, here the hue its title
// is shown in.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The hue in degrees (0 to 360). */
    public float getHue() {
        return hue;
    }
}
