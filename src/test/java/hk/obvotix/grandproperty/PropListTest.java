/*
 * Runs the property list screen and reads the searches it sends from StandInServer.requests. start
 * packs pairs of extras into a Bundle and waits for the first page. searches and firstPages keep
 * only the part of each search after the app version, so the assertions compare filters and paging
 * alone. The tests cover query building from the form, the segments and the sort dialog; row
 * labels; paging by twenty with a pending last row; failed or unreadable responses; and a page
 * that arrives after the type has changed.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PropListTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    /** Starts PropList with these extras (name, value, ...) and waits for the first page. */
    private static PropList start(Object... extras) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < extras.length; i += 2) {
            // Integer values go in with putInt and all others as strings, matching the int extras
            // PropSearcher sends for district, lstype and sort; an odd-length list fails at
            // extras[i + 1].
            if (extras[i + 1] instanceof Integer)
                bundle.putInt((String) extras[i], (Integer) extras[i + 1]);
            else
                bundle.putString((String) extras[i], (String) extras[i + 1]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropList.class).putExtras(bundle);
        PropList activity = Robolectric.buildActivity(PropList.class, intent).setup().get();
        // start returns once the loading view is gone, which also happens when the request fails.
        StandIn.waitUntil(() -> activity.viewLoading.getVisibility() == View.GONE);
        return activity;
    }

    /** The searches asked since request number `from`: what follows the device info. */
    private static List<String> searches(int from) {
        List<String> out = new ArrayList<>();
        // The list is copied before taking a sublist, so requests logged meanwhile cannot disturb
        // the loop; from is the size recorded before the screen started.
        for (String r : new ArrayList<>(StandInServer.requests).subList(from, StandInServer.requests.size()))
            if (r.contains("property_search.php"))
                out.add(r.substring(r.indexOf("&appver=1.0") + 11));
        return out;
    }

    /** The filters of the first-page searches since request number `from`. */
    private static List<String> firstPages(int from) {
        // For example, "&district=NYL&start=0&count=20" becomes "&district=NYL", and pages after
        // the first are left out.
        return searches(from).stream().filter(q -> q.endsWith("&start=0&count=20")).map(q -> q.replace("&start=0&count=20", "")).toList();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void moreButtonListsNewestFirstAndATapOpensTheProperty() {
        int before = StandInServer.requests.size();
        PropList activity = start("building", "");
        // With only an empty building, the first search has no filters, just start 0 and count 20.
        assertEquals(Arrays.asList("&start=0&count=20"), searches(before));
        ListView list = activity.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutList).getVisibility());
        assertEquals(21, list.getAdapter().getCount()); // 20 rows and the pending row
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("天城路30號 天富苑 2座 高層", text(row, R.id.textAddress));
        assertEquals("租金 : $18,700", text(row, R.id.textRent));

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("GP1040", next.getStringExtra("ref"));
        assertEquals("E225", next.getStringExtra("cestate"));
    }

    @Test
    public void queryFollowsTheFormTheSegmentsAndTheSortDialog() {
        int before = StandInServer.requests.size();
        PropList activity = start("district", 1, "lstype", 1, "building", "朗屏", "gross1", "500", "gross2", "1000",
                "price1", "500", "price2", "700", "rent1", "", "rent2", "", "sort", 0);
        StandIn.settle(); // presetting the segment does not load again
        RadioGroup segment = activity.findViewById(R.id.segmentLstype);
        assertEquals(R.id.btnS, segment.getCheckedRadioButtonId());
        // District 1 becomes NYL, and lstype 1 checks btnS and adds price1=0.001. Gross bounds
        // become area1 and area2, prices of 500 and 700 are sent as 5.0 and 7.0, and empty rents
        // and sort 0 add nothing.
        String form = "&bldg=%E6%9C%97%E5%B1%8F&area1=500&area2=1000&price1=5.0&price2=7.0";
        assertEquals(Arrays.asList("&district=NYL&price1=0.001" + form), firstPages(before));
        assertEquals(Arrays.asList("GP1009"), activity.mRef);

        // lease: the only match has no rent
        activity.findViewById(R.id.btnL).performClick();
        StandIn.waitUntil(() -> activity.viewLoading.getVisibility() == View.GONE);
        // With no match, the no-record view replaces the list.
        assertEquals(View.VISIBLE, activity.viewNoRecord.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutList).getVisibility());
        activity.findViewById(R.id.btnAll).performClick();
        StandIn.waitUntil(() -> activity.viewLoading.getVisibility() == View.GONE);

        Button sort = activity.findViewById(R.id.buttonSortType);
        // labels is indexed by dialog item; item 2 is never chosen, so its slot is null.
        String[] labels = {"排序", "售價 低至高", null, "租金 低至高"};
        for (int item : new int[] {1, 3, 0}) {
            sort.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            StandIn.waitUntil(() -> activity.viewLoading.getVisibility() == View.GONE);
            assertEquals(labels[item], sort.getText().toString());
        }
        // These are the five searches after the first. Lease swaps price1=0.001 for rent1=1, All
        // drops both, and the price sort adds sort=price&desc=0. The rent sort adds rent1=1 with
        // its sort, and item 0 removes sorting again.
        assertEquals(Arrays.asList("&district=NYL&rent1=1" + form, "&district=NYL" + form,
                "&district=NYL" + form + "&sort=price&desc=0", "&district=NYL" + form + "&rent1=1&sort=rent&desc=0",
                "&district=NYL" + form), firstPages(before).subList(1, 6));
        assertEquals(Arrays.asList("GP1009"), activity.mRef);
    }

    @Test
    public void rowsLabelGreenFormLandPremiumAndMissingFields() {
        PropList activity = start("district", 0, "lstype", 0, "building", "閣", "gross1", "", "gross2", "",
                "price1", "", "price2", "", "rent1", "", "rent2", "", "sort", 0);
        // Only the building filter is set, so sale and lease listings mix. A missing price or rent
        // shows as --, and the row with Y in mGreenform labels its price 綠表 and fills mHosprice.
        // The parallel lists stay aligned by index.
        assertEquals(Arrays.asList("GP1025", "GP1021", "GP1027", "GP1019"), activity.mRef);
        assertEquals(Arrays.asList("售價 : --", "綠表 : $781萬", "售價 : $988.4萬", "售價 : --"), activity.mPrice);
        assertEquals(Arrays.asList("", "連地價 : $1,054.4萬", "", ""), activity.mHosprice);
        assertEquals(Arrays.asList("", "Y", "", ""), activity.mGreenform);
        assertEquals(Arrays.asList("租金 : $20,600", "租金 : --", "租金 : --", "租金 : $18,300"), activity.mRent);
        assertEquals("https://app.listing-service.example/images/prop_red.png", activity.mThumbnail.get(0));

        ListView list = activity.findViewById(R.id.listView);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("建築 : 880呎 [未核實]", text(row, R.id.textGross));
        assertEquals("實用 : 686呎", text(row, R.id.textSaleable));
        assertEquals("編號 : NTM104", text(row, R.id.textStockno));
        assertEquals("2026-10-20", text(row, R.id.textUpdate));
        // The image view holds the placeholder drawable rather than a picture from mThumbnail.
        assertEquals(R.drawable.placeholder, shadowOf(((ImageView) row.findViewById(R.id.imageThumbnail)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pagesByTwentyAndEndsAfterTheShortPage() {
        int before = StandInServer.requests.size();
        PropList activity = start("building", "");
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        for (int rows : new int[] {40, 48}) {
            // Building the last, pending row shows its spinner and starts the next page; the wait
            // then ends when that page's rows are added, first 40 and then 48.
            View pending = adapter.getView(adapter.getCount() - 1, null, list);
            assertEquals(View.VISIBLE, pending.findViewById(R.id.layoutLoading).getVisibility());
            StandIn.waitUntil(() -> activity.mRef.size() == rows);
        }
        // a page of 8: the pending row shows no spinner and its load finds nothing more
        View pending = adapter.getView(48, null, list);
        assertEquals(View.GONE, pending.findViewById(R.id.layoutLoading).getVisibility());
        // Once the empty load returns, the pending row is removed and the adapter holds exactly
        // the 48 rows.
        StandIn.waitUntil(() -> adapter.getCount() == 48);
        // The fourth search starts at 48, the number of rows held, not at a multiple of 20; no ref
        // is repeated across pages.
        assertEquals(Arrays.asList("&start=0&count=20", "&start=20&count=20", "&start=40&count=20", "&start=48&count=20"), searches(before));
        assertEquals(48, activity.mRef.stream().distinct().count());
    }

    @Test
    public void unreachableServerShowsTheFailureDialogAndNoRecords() {
        // Stopping the server makes the first request fail; finally restarts it for later tests.
        StandInServer.stop();
        try {
            PropList activity = start("building", "");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("網絡連線失敗，請稍後再試。", shadowOf(dialog).getMessage().toString());
            assertEquals(View.VISIBLE, activity.viewNoRecord.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.layoutList).getVisibility());
        } finally {
            StandIn.start();
        }
    }

    @Test
    public void anUnreadableAmountKeepsTheRowsAlignedAndAFailedPageEndsThePaging() {
        // Each listing's price becomes a value that cannot be read as an amount; fieldValues is
        // cleared in finally so later tests get normal data.
        StandInServer.fieldValues.put("price", "面議");
        try {
            PropList activity = start("building", "");
            assertEquals(20, activity.mCestate.size());
            // All 20 rows are still kept in each list and recordStart advances to 20, so an
            // unreadable field neither drops nor shifts rows; such prices show as --.
            assertEquals(20, activity.recordStart);
            assertTrue(activity.mPrice.stream().allMatch("售價 : --"::equals));

            StandInServer.fieldValues.put("floor", ""); // the next page cannot be read
            ListView list = activity.findViewById(R.id.listView);
            ListAdapter adapter = list.getAdapter();
            adapter.getView(20, null, list);
            // Building position 20, the pending row, starts the second page. When that page fails,
            // the pending row is removed, the count falls to 20 and no rows are added.
            StandIn.waitUntil(() -> adapter.getCount() != 21);
            assertEquals(20, adapter.getCount());
            assertEquals(20, activity.mRef.size());
        } finally {
            StandInServer.fieldValues.clear();
        }
    }

    @Test
    public void aPageStillLoadingWhenTheTypeChangesIsDropped() throws InterruptedException {
        int before = StandInServer.requests.size();
        PropList activity = start("building", "");
        ListView list = activity.findViewById(R.id.listView);
        list.getAdapter().getView(20, null, list); // starts loading the second page
        Semaphore held = new Semaphore(0);
        AsyncTask.SERIAL_EXECUTOR.execute(held::acquireUninterruptibly); // the next load waits behind this
        // Sleeps until the executor thread is blocked in acquire, so the lease load queued next
        // cannot run before release.
        while (!held.hasQueuedThreads())
            Thread.sleep(10);
        activity.findViewById(R.id.btnL).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the second page arrives after the lists were cleared
        held.release();
        // Once released, the lease load runs; the wait ends when its first page is shown.
        StandIn.waitUntil(() -> activity.viewLoading.getVisibility() == View.GONE);
        // Search 1 was the second page at start 20 and search 2 the lease first page. The lists
        // hold only the lease page's 20 rows, so the older page was not appended.
        assertEquals("&rent1=1&start=0&count=20", searches(before).get(2));
        assertEquals(20, activity.mRef.size());
        assertEquals("GP1040", activity.mRef.get(0));
    }
}
