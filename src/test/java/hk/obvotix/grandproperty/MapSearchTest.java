/*
 * Checks that the map search screen places a marker for each search result that has coordinates,
 * and that tapping a marker's info window opens that property's detail screen with its ref and
 * cestate. The map and its markers arrive after setup, so the test waits for them before counting.
 * It then picks one marker by its title to check its snippet, its latitude and its click.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapSearchTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void resultsWithCoordinatesBecomeMarkersAndAnInfoWindowOpensTheProperty() {
        MapSearchActivity activity = Robolectric.buildActivity(MapSearchActivity.class).setup().get();
        // Polls until the fragment's map exists and holds a marker; counting earlier would see
        // none.
        StandIn.waitUntil(() -> ((MapSearchV2) activity.fragment).mMap != null && !((MapSearchV2) activity.fragment).mMap.markers.isEmpty());
        GoogleMap map = ((MapSearchV2) activity.fragment).mMap;
        assertEquals(43, map.markers.size()); // 48 results, 5 without coordinates

        Marker marker = map.markers.stream().filter(m -> m.getTitle().equals("屯門鄉事會路178號 兆麟閣 低層")).findFirst().get();
        assertEquals("售價 : $781萬", marker.getSnippet());
        assertEquals(22.38803, marker.getPosition().latitude, 1e-9);
        map.clickInfoWindow(marker);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("GP1021", next.getStringExtra("ref"));
        assertEquals("E214", next.getStringExtra("cestate"));
    }
}
