/*
 * Checks that SupplyMapActivity marks the supply hubs on its map and adds "You are here" only when
 * NewLocationService holds a current fix. The fix is a static on the service's companion, so
 * @After clears it for the next test; with the Maps stub, marker titles are text lines in the map
 * view, which texts() reads.
 */
package com.app.phlebio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.app.phlebio.activity.SupplyMapActivity;
import com.app.phlebio.service.NewLocationService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SupplyHubsTest extends AppTestBase {

    @After
    public void forgetFix() {
        NewLocationService.Companion.setMCurrentLocation(null);
    }

    /** The map's texts once the server's three hubs are on it. */
    private static List<String> mapTexts() {
        logIn();
        SupplyMapActivity activity = Robolectric.buildActivity(SupplyMapActivity.class).setup().get();
        assertEquals("Supply Hubs Nearby", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        View map = activity.findViewById(R.id.mapView);
        // Reads the map only once a hub title shows, since the hub markers need not be there yet
        // when setup returns.
        waitUntil(() -> texts(map).contains("Whitehall Supply Point"));
        return texts(map);
    }

    @Test
    public void hubsAreMarkedWithYouAreHereWhenThereIsAFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9612);
        fix.setLongitude(-82.9988);
        NewLocationService.Companion.setMCurrentLocation(fix);
        List<String> texts = mapTexts();
        assertTrue(texts.containsAll(List.of("You are here", "Downtown Supply Depot", "Clintonville Supply Point")));
    }

    @Test
    public void withoutAFixOnlyTheHubsAreMarked() {
        // Cleared here too because the field is static, and @After only covers tests that ran
        // before this one.
        NewLocationService.Companion.setMCurrentLocation(null);
        List<String> texts = mapTexts();
        assertTrue(texts.contains("Downtown Supply Depot"));
        assertFalse(texts.contains("You are here"));
    }
}
