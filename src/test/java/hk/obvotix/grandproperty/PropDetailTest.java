/*
 * Opens the property detail screen for one ref and cestate pair and checks its title. It checks
 * that its web view loads the detail page addressed by those two values. It then fetches that page
 * and checks it names the same estate, address and price that MapSearchTest expects for GP1021.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PropDetailTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    @Test
    public void showsThePageOfTheRequestedProperty() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropDetail.class)
                .putExtra("ref", "GP1021").putExtra("cestate", "E214");
        PropDetail activity = Robolectric.buildActivity(PropDetail.class, intent).setup().get();
        assertEquals("樓盤詳情", activity.getTitle().toString());
        String url = shadowOf((WebView) activity.findViewById(R.id.webViewDetail)).getLastLoadedUrl();
        // The ref and cestate extras pass into the page's query unchanged and in that order.
        assertEquals("https://app.listing-service.example/agent/rss/property_detail.php?ref=GP1021&cestate=E214", url);

        HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        // The body is read as UTF-8, so the Chinese names compare as text.
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("兆麟閣") && html.contains("屯門鄉事會路178號") && html.contains("$781萬"));
    }
}
