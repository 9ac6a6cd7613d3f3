// Stand-in for the Google Maps SDK, written for this app: a marker on the map, shown as its
// title's text line in the MapView.
package com.google.android.gms.maps.model;

import android.graphics.Typeface;
import android.widget.TextView;

public class Marker {
    private final TextView label;

    public Marker(TextView label) {
        this.label = label;
    }

    /** Brings the marker forward: its title is shown in bold. */
    public void showInfoWindow() {
        label.setTypeface(Typeface.DEFAULT_BOLD);
    }
}
