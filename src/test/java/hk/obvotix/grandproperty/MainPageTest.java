/*
 * Tests the home page inside MainActivity with the StandIn server running. It checks the hot-list
 * grid's cells, photos and placeholder, and the PropDetail intent a tap sends. It checks that the
 * contact chooser calls a branch once CALL_PHONE is granted. It checks that the version check
 * offers the store only for a served version that is newer by dotted parts. Finally, it checks
 * that a tap after a reload that failed partway still opens the listing on screen.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    @Before
    public void setUp() {
        StandIn.start();
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    @Test
    public void hotListGridShowsTheFeedAndOpensTheTappedProperty() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.hotListGridView);
        // The wait needs at least two laid-out cells and a bitmap in cell 1's photo, so the text
        // and photo checks below read the loaded feed.
        StandIn.waitUntil(() -> grid.getChildCount() > 1
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.imagePhoto)).getDrawable() instanceof BitmapDrawable);
        assertEquals(10, grid.getAdapter().getCount());
        View cell = grid.getChildAt(1);
        assertEquals("元朗中心", text(cell, R.id.textBuilding));
        assertEquals("實用 421呎", text(cell, R.id.textArea));
        // Cell 1 is a sale and cell 0 a rental, and the two kinds of price are formatted
        // differently, as the expected strings show.
        assertEquals("售 $459.7萬", text(cell, R.id.textPrice));
        assertEquals("租 $21,100", text(grid.getChildAt(0), R.id.textPrice));
        // The photo URL of a hot property must have been fetched from the server.
        assertTrue(StandInServer.requests.contains("/images/prop_green.png"));
        // a hot property with no photo shows the placeholder
        View noPhoto = grid.getAdapter().getView(4, null, grid);
        assertEquals("兆麟閣", text(noPhoto, R.id.textBuilding));
        // The placeholder is checked by its resource id on a freshly built view for position 4.
        assertEquals(R.drawable.placeholder, shadowOf(((ImageView) noPhoto.findViewById(R.id.imagePhoto)).getDrawable()).getCreatedFromResId());

        // Tapping position 1 must send that property's ref and cestate to PropDetail.
        grid.performItemClick(cell, 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("GP1006", detail.getStringExtra("ref"));
        assertEquals("E205", detail.getStringExtra("cestate"));
    }

    @Test
    public void contactCallsTheChosenBranchOnceCallPermissionIsGranted() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btncontact).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second branch in the chooser; its number must end up in the call intent.
        chooser.getListView().performItemClick(null, 1, 1);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only CALL_PHONE is requested, so the call waits on the permission result.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Cleared so the next started activity can only come from the permission result.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is passed straight to the activity with PERMISSION_GRANTED, after
        // the permission has also been granted on the application.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:21234568", call.getDataString());
    }

    @Test
    public void newerVersionOffersTheStoreAndTheSameVersionDoesNot() {
        StandInServer.requests.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With latestVersion unset, the test waits for the version request itself and then
        // settles, so a missing dialog means none was raised, not that the check had not run yet.
        StandIn.waitUntil(() -> new ArrayList<>(StandInServer.requests).stream().anyMatch(r -> r.contains("/rss/version.php")));
        StandIn.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A served 1.1 brings up the update dialog with 1.1 in its message; latestVersion is reset
        // in finally.
        StandInServer.latestVersion = "1.1";
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            android.app.AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("版本更新", shadowOf(update).getTitle().toString());
            assertTrue(shadowOf(update).getMessage().toString().contains("1.1"));
            // The positive button starts a market intent for this package, and the same dialog
            // stays the latest afterwards, so no second dialog opens.
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=hk.obvotix.grandproperty", market.getDataString());
            assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            StandInServer.latestVersion = null;
        }
    }

    @Test
    public void versionsCompareByTheirDottedParts() {
        try {
            // Served 1.0.1 raises the update dialog first; reset clears it so the next check
            // starts with no dialog.
            StandInServer.latestVersion = "1.0.1";
            Robolectric.buildActivity(MainActivity.class).setup();
            StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.reset();

            // Installed 1.10 against served 1.9: compared part by part, 10 is above 9, so no
            // dialog appears, whereas a plain string comparison would rank "1.10" below "1.9".
            StandInServer.latestVersion = "1.9";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .getInternalMutablePackageInfo("hk.obvotix.grandproperty").versionName = "1.10";
            int before = StandInServer.requests.size();
            Robolectric.buildActivity(MainActivity.class).setup();
            // skip(before) limits the search to requests made after this launch, so the earlier
            // version request cannot end the wait.
            StandIn.waitUntil(() -> new ArrayList<>(StandInServer.requests).stream().skip(before).anyMatch(r -> r.contains("/rss/version.php")));
            StandIn.settle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            StandInServer.latestVersion = null;
        }
    }

    @Test
    public void aTapAfterAReloadFailedPartwayOpensTheListingShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.hotListGridView);
        StandIn.waitUntil(() -> grid.getChildCount() > 1);
        // An empty price in the served records makes the reload fail partway; the override is
        // cleared in finally.
        StandInServer.fieldValues.put("price", "");
        try {
            int before = StandInServer.requests.size();
            // the view is created again, as after a rotation: the retained grid stays and the feed loads again
            activity.getSupportFragmentManager().beginTransaction().detach(activity.mainPage).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(activity.mainPage).commitNow();
            // The wait is for a hot-list request made after the reattach, and settle then lets
            // that reload finish failing.
            StandIn.waitUntil(() -> new ArrayList<>(StandInServer.requests).stream().skip(before).anyMatch(r -> r.contains("/rss/hotlist.php")));
            StandIn.settle();
        } finally {
            StandInServer.fieldValues.clear();
        }
        // The grid still shows the first load, and the tap at position 1 must open GP1006 with its
        // cestate, the listing on screen, not data from the failed reload.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("GP1006", detail.getStringExtra("ref"));
        assertEquals("E205", detail.getStringExtra("cestate"));
    }
}
