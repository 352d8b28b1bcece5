package hk.obvotix.grandproperty;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = WebViewerTest.ScaleShadow.class)
public class WebViewerTest {

    /** Keeps the initial scale, which the WebView stand-in drops. */
    @Implements(WebView.class)
    public static class ScaleShadow extends ShadowWebView {
        /**
         * The last value given to setInitialScale; 0 if it was never called.
         */
        int initialScale;

        @Implementation
        protected void setInitialScale(int scale) {
            initialScale = scale;
        }
    }

    @Test
    public void privacyLinkOpensThePolicyScaledToTheScreen() throws Exception {
        StandIn.start();
        Listing listing = Robolectric.buildActivity(Listing.class).setup().get();
        TextView agree = listing.findViewById(R.id.textAgree);
        Spanned text = (Spanned) agree.getText();
        // Takes the first clickable span; the next assertion checks that it covers the policy link
        // text.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("私隱政策", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(agree);

        // Robolectric records the intent instead of starting WebViewer, so the test builds
        // WebViewer from that intent.
        Intent intent = shadowOf(listing).getNextStartedActivity();
        WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
        assertEquals("私隱政策", viewer.getTitle().toString());
        WebView web = viewer.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://app.listings-host.example/grandproperty/rss/privacy_policy.php", url);
        // a 410 px page on a 1080 px screen
        assertEquals(1080, Utils.getDisplayWidth(viewer));
        // 1080 / 410 × 100 ≈ 263.4, so 263 percent.
        assertEquals(263, ((ScaleShadow) Shadow.extract(web)).initialScale);

        HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        assertTrue(new String(conn.getInputStream().readAllBytes(), UTF_8).contains("<h1>私隱政策</h1>"));
    }
}
