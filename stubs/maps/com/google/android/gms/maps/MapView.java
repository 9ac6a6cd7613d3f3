// Stand-in for the Google Maps SDK, written for this app: a view usable from XML that, instead of
// drawing a map, lists each marker's title as a line of text (in the marker's hue) under a line
// saying where the camera looks. Like the real view it shows nothing before onResume.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class MapView extends FrameLayout {
    private final ScrollView content;
    private final LinearLayout lines;
    private final TextView cameraLine;
    private GoogleMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        lines = new LinearLayout(context);
        lines.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        lines.setPadding(padding, padding, padding, padding);
        cameraLine = new TextView(context);
        cameraLine.setTextColor(Color.DKGRAY);
        lines.addView(cameraLine);
        content = new ScrollView(context);
        content.addView(lines);
        content.setVisibility(INVISIBLE);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the map that getMapAsync hands over. */
    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
    }

    /** Shows the map. */
    public void onResume() {
        content.setVisibility(VISIBLE);
    }

    /** Hides the map until onResume. */
    public void onPause() {
        content.setVisibility(INVISIBLE);
    }

    /** Releases what the map shows. */
    public void onDestroy() {
        removeAllViews();
    }

    /** Nothing is cached here to free. */
    public void onLowMemory() {
    }

    /** Hands the map to the callback on the main thread, after the current work there. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    TextView addMarkerLabel(MarkerOptions options) {
        TextView label = new TextView(getContext());
        label.setText(options.getTitle());
        if (options.getIcon() != null) {
            label.setTextColor(Color.HSVToColor(new float[]{options.getIcon().getHue(), 1f, 0.7f}));
        }
        lines.addView(label);
        return label;
    }

    void showCamera(CameraUpdate update) {
        cameraLine.setText(String.format(Locale.US, "Map centre: %.4f, %.4f (zoom %.0f)",
                update.target.latitude, update.target.longitude, update.zoom));
    }
}
