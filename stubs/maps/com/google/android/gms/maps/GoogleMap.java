// Stand-in for the Google Maps SDK, written for this app: the map of a MapView, which shows its
// markers' titles and the camera's position as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private boolean myLocationEnabled = false;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * This only stores the flag; the SDK's setMyLocationEnabled throws SecurityException without a
     * location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(mapView.addMarkerLabel(options));
    }

    public void animateCamera(CameraUpdate update) {
        mapView.showCamera(update);
    }
}
