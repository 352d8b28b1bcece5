/*
 * Opens the mortgage detail screen with a 6,000,000 price, a 60% loan, 30 years and 3.625%, and
 * waits for its rows. It then checks row amounts, the running total of checked costs, the schedule
 * page, sharing, and that check choices carry over to the next screen. Rows are addressed by
 * adapter position: row and amount reach a row's views whether or not it is laid out, and tap
 * clicks it as a user would.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MortCalExDetailTest {

    // summary rows for these inputs: 0 and 9 headers, 10..16 checkable costs, 17 the total
    static final int AGENCY = 13, TOTAL = 17;

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** The detail screen as MortCalEx starts it, once its rows have arrived. */
    private static MortCalExDetail open() {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MortCalExDetail.class)
                .putExtra("price", "6000000").putExtra("loan", "60").putExtra("years", "30").putExtra("interestrate", "3.625");
        MortCalExDetail a = Robolectric.buildActivity(MortCalExDetail.class, i).setup().get();
        StandIn.waitUntil(() -> a.findViewById(R.id.layoutInfoMain).getVisibility() == View.VISIBLE);
        return a;
    }

    private static View row(MortCalExDetail a, int position) {
        // ListView keeps child views only for the visible range, indexed from the first visible
        // position; for a row outside that range the adapter builds a fresh view instead.
        View v = a.lv.getChildAt(position - a.lv.getFirstVisiblePosition());
        return v != null ? v : a.lv.getAdapter().getView(position, null, a.lv);
    }

    private static String amount(MortCalExDetail a, int position) {
        return ((TextView) row(a, position).findViewById(R.id.textAmount)).getText().toString();
    }

    private static void tap(MortCalExDetail a, int position) {
        a.lv.performItemClick(row(a, position), position, position);
    }

    private static int fetch(String url) throws Exception {
        // Requests the schedule page; on HTTP 200 its body must hold a table cell of 30, the term
        // in years. Any other status is returned for the caller to assert.
        HttpURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() == 200)
            try (InputStream in = c.getInputStream()) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<td>30</td>"));
            }
        return c.getResponseCode();
    }

    @Test
    public void rowsTotalScheduleAndShare() throws Exception {
        MortCalExDetail a = open();
        assertEquals(18, a.lv.getCount());
        // Row 7 is the monthly payment: 3,600,000 at 3.625% a year, about 0.302% a month, over 360
        // months comes to 16,418.
        assertEquals("$16,418", amount(a, 7));
        assertEquals("$217,300", amount(a, TOTAL));
        tap(a, AGENCY);
        assertEquals("$157,300", amount(a, TOTAL));

        a.findViewById(R.id.btnDetail).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutDetail).getVisibility());
        String url = shadowOf((WebView) a.findViewById(R.id.layoutDetailWebview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://api.homeloan.example/agent/rss/mortgage2v_detail.php?lang=zh&agtcode=GP&"));
        assertEquals(200, fetch(url));

        ArrayList<View> share = new ArrayList<>();
        // The share control is found by its label text, and the first match is clicked.
        a.getWindow().getDecorView().findViewsWithText(share, "分享", View.FIND_VIEWS_WITH_TEXT);
        share.get(0).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text must match exportToText, so sharing and export give the same summary.
        assertEquals(a.exportToText(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void checkedRowsAreSummedAndRemembered() {
        MortCalExDetail a = open();
        tap(a, AGENCY);
        // Row 10 holds 135,000: unchecking it after row 13 leaves 157,300 − 135,000 = 22,300.
        tap(a, 10);
        assertEquals("$22,300", amount(a, TOTAL));
        // Checking it again restores 157,300, so the state carried on is row 13 unchecked and row
        // 10 checked.
        tap(a, 10);
        tap(a, 3); // not a checkable row: nothing changes
        assertEquals("$157,300", amount(a, TOTAL));

        // A second screen with the same inputs shows that state again, so the check choices
        // outlive the first activity.
        MortCalExDetail again = open();
        assertEquals("$157,300", amount(again, TOTAL));
        assertEquals(false, ((CheckBox) row(again, AGENCY).findViewById(R.id.checkboxSelected)).isChecked());
        assertEquals(true, ((CheckBox) row(again, 10).findViewById(R.id.checkboxSelected)).isChecked());
        // The export lists the eight summary rows and then only the checked costs; its six costs
        // add up to 157,300.
        assertEquals("[按揭摘要]\n樓價 : $6,000,000\n按揭成數 : 60%\n貸款額 : $3,600,000\n首期 : $2,400,000\n"
                + "還款年期 : 30 年\n年利率 : 3.625%\n每月供款 : $16,418\n總利息 : $2,310,425\n\n[置業雜費]\n"
                + "印花稅 : $135,000\n律師費 (買賣) : $6,000\n律師費 (按揭) : $4,500\n估價費 : $2,000\n"
                + "火險 (首年) : $1,800\n管理費按金 : $8,000\n\n雜費總額 : $157,300\n\n(Grand Property 按揭計算機)",
                again.exportToText());
    }

    @Test
    public void localeChangeRefetchWhileRowsShown() {
        MortCalExDetail a = open();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the fetch ends before the list is drawn again
        // Changing the locale and then pausing and resuming the activity makes the screen fetch
        // its rows again.
        Language.setLocale(RuntimeEnvironment.getApplication(), Locale.UK);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        // The total is read twice: from a view the adapter builds right after the refetch, and
        // from the laid-out row after settling. Both must still show the all-checked 217,300.
        View total = a.lv.getAdapter().getView(TOTAL, null, a.lv);
        assertEquals("$217,300", ((TextView) total.findViewById(R.id.textAmount)).getText().toString());
        StandIn.settle();
        assertEquals("$217,300", amount(a, TOTAL));
    }
}
