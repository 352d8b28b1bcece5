/*
 * Tests the branch list shown by the BranchList fragment inside BranchListActivity, and the
 * BranchDetail screen that a tap opens. Before each test the StandIn server is started, the list
 * is opened, and the test waits until its ListView is visible. row builds a row view straight from
 * the adapter. detailOf taps a position, checks that the started intent targets BranchDetail, and
 * launches that activity with the intent. The tests cover row text and photo, the extras a tap
 * carries, the call, mail and map actions, absent fax and WhatsApp values, a blank field failing
 * the whole load, and a failure after rotation reaching the new activity.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BranchTest {

    /**
     * Set in openTheList and shared by every test and helper below.
     */
    BranchList list;

    @Before
    public void openTheList() {
        StandIn.start();
        BranchListActivity activity = Robolectric.buildActivity(BranchListActivity.class).setup().get();
        list = (BranchList) activity.fragment;
        // listview may still be null when the wait begins, hence the null check before reading its
        // visibility.
        StandIn.waitUntil(() -> list.listview != null && list.listview.getVisibility() == View.VISIBLE);
    }

    private View row(int position) {
        return list.listview.getAdapter().getView(position, null, list.listview);
    }

    private BranchDetail detailOf(int position) {
        // No row view is passed; the click carries the position as both position and id.
        list.listview.performItemClick(null, position, position);
        Intent tap = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(BranchDetail.class.getName(), tap.getComponent().getClassName());
        return Robolectric.buildActivity(BranchDetail.class, tap).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listRowsShowPhotoTelFaxAndATapSendsEveryField() {
        View row = row(0);
        assertEquals("大棠分行", text(row, R.id.textName));
        assertEquals("電話: 21234567", text(row, R.id.textTel));
        assertEquals("傳真: 21234577", text(row, R.id.textFax));
        ImageView photo = row.findViewById(R.id.imagePhoto);
        // The wait ends only when the photo is a BitmapDrawable 120 pixels wide, since the image
        // arrives after the row is built.
        StandIn.waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120);

        list.listview.performItemClick(null, 1, 1);
        Intent tap = shadowOf(list.getActivity()).getNextStartedActivity();
        assertEquals(BranchDetail.class.getName(), tap.getComponent().getClassName());
        // Each of the eleven keys must be present as an extra, whatever its value.
        assertTrue(tap.getExtras().keySet().containsAll(Arrays.asList("ref", "name", "caddress", "eaddress",
                "tel", "fax", "email", "map", "latitude", "longitude", "whatsapp")));
        // The five extras of row 1, the second branch, are joined with spaces so a single
        // assertion checks them all.
        assertEquals("錦田分行 21234568 https://app.property.hk/images/map_kamtin.png 22.44380 61234568",
                String.join(" ", tap.getStringExtra("name"), tap.getStringExtra("tel"), tap.getStringExtra("map"),
                        tap.getStringExtra("latitude"), tap.getStringExtra("whatsapp")));
    }

    @Test
    public void detailShowsFieldsAndCallsMailsAndOpensTheMap() {
        BranchDetail detail = detailOf(0);
        View main = detail.findViewById(R.id.layoutMain);
        assertEquals(View.VISIBLE, main.getVisibility());
        assertEquals("元朗大棠路38號地舖", text(main, R.id.textCaddress));
        assertEquals("21234567 21234577 taitong@grandproperty.example 61234567", String.join(" ", text(main, R.id.textTel),
                text(main, R.id.textFax), text(main, R.id.textEmail), text(main, R.id.textWhatsapp)));

        // CALL_PHONE is granted before the tap so the call path can go on to start ACTION_CALL.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.tablerowTel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("致電大棠分行?", shadowOf(confirm).getTitle().toString());
        // The negative button is the one that places the call; the started intent is only read
        // after the main looper runs the queued work.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:21234567", call.getAction() + " " + call.getDataString());

        detail.findViewById(R.id.tablerowEmail).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        // Mail goes through a chooser, so the ACTION_SEND intent with the address is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND + " message/rfc822", mail.getAction() + " " + mail.getType());
        assertEquals("taitong@grandproperty.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(View.VISIBLE, detail.findViewById(R.id.layoutMap).getVisibility());
        detail.findViewById(R.id.imageMap).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        // The map tap opens a maps query built from loc: followed by the branch's latitude and
        // longitude.
        assertEquals("https://maps.google.com/maps?q=loc:22.43012,114.02631", map.getDataString());
    }

    @Test
    public void missingFaxAndWhatsappAreLeftOut() {
        // Row 1 has no fax: its list row shows an empty fax line, while its detail screen shows
        // "--". Row 1 still has a WhatsApp number and keeps that row visible; row 2 has none and
        // its row is hidden.
        assertEquals("", text(row(1), R.id.textFax));
        BranchDetail noFax = detailOf(1);
        assertEquals("--", text(noFax.findViewById(R.id.layoutMain), R.id.textFax));
        assertEquals(View.VISIBLE, noFax.findViewById(R.id.tablerowWhatsapp).getVisibility());
        BranchDetail noWhatsapp = detailOf(2);
        assertEquals(View.GONE, noWhatsapp.findViewById(R.id.tablerowWhatsapp).getVisibility());
    }

    @Test
    public void aBlankFieldFailsTheWholeListWithTheFailedDialog() {
        // An empty fax in the served records fails the whole list, giving the no-record layout and
        // the failed-connection dialog; the override is cleared in finally.
        StandInServer.fieldValues.put("fax", "");
        try {
            BranchList blank = (BranchList) Robolectric.buildActivity(BranchListActivity.class).setup().get().fragment;
            // This fragment is a fresh one, so the wait goes through its own rootView; the
            // no-record layout becoming visible marks the end of the load.
            StandIn.waitUntil(() -> blank.rootView.findViewById(R.id.layoutNoRecord).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, blank.listview.getVisibility());
            assertEquals("網絡連線失敗，請稍後再試。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            StandInServer.fieldValues.clear();
        }
    }

    @Test
    public void aLoadThatFailsAfterARotationShowsItsDialogOnTheNewActivity() {
        List<Runnable> held = new ArrayList<>();
        // Tasks are held so that the load queued by the first activity can be started only after
        // recreate has replaced it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        StandInServer.stop();
        try {
            ActivityController<BranchListActivity> screen = Robolectric.buildActivity(BranchListActivity.class).setup();
            // The snapshot taken before recreate means only the first activity's load is run, not
            // any load the new activity queues.
            List<Runnable> beforeRotation = new ArrayList<>(held);
            screen.recreate();
            beforeRotation.forEach(task -> new Thread(task).start());
            StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            // The dialog's context wraps the current activity, so the failure of a load started
            // before the rotation is shown on the new screen.
            assertSame(screen.get(), ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        } finally {
            StandIn.start();
        }
    }
}
