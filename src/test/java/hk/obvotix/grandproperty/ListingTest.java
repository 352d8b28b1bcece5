/*
 * Tests the Listing form, which sends a property listing to the StandIn server that
 * ListingFeeds.listings records. REQUIRED and VALUES are parallel arrays pairing each required
 * field with the text typed into it. type focuses a field and sets its text, and filledAndAgreed
 * fills all six fields and ticks the agreement box. send clicks the send button and waits for a
 * new alert with a given message. The tests cover opening the form from the main page, when send
 * is enabled, the order of missing-field messages, the values that reach the server, and the retry
 * message when an upload fails.
 */
package hk.obvotix.grandproperty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ListingFeeds;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {

    /**
     * SENT is the alert text after a successful upload; RETRY is the alert text after a failed
     * one.
     */
    static final String SENT = "資料已成功傳送，我們會盡快與閣下聯絡。", RETRY = "上載錯誤，請稍後再試…";
    /**
     * The order matches the missing-field messages checked below, so index i in REQUIRED, VALUES
     * and those messages always refers to the same field.
     */
    static final int[] REQUIRED = {R.id.editTextPropaddress, R.id.editTextBuilding, R.id.editTextSize,
            R.id.editTextPrice, R.id.editTextName, R.id.editTextTel};
    /**
     * The values hold spaces and Chinese text, so the stored listing checks that each one arrives
     * exactly as typed.
     */
    static final String[] VALUES = {"屏山路 8 號", "海景 花園", "650", "520", "陳 小明", "91234567"};

    @Before
    public void setUp() {
        StandIn.start();
    }

    static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.requestFocus();
        shadowOf(a).setCurrentFocus(field); // Robolectric's getCurrentFocus reads only this
        field.setText(text);
    }

    static Listing filledAndAgreed() {
        Listing a = Robolectric.buildActivity(Listing.class).setup().get();
        for (int i = 0; i < REQUIRED.length; i++)
            type(a, REQUIRED[i], VALUES[i]);
        a.findViewById(R.id.checkBoxAgree).performClick();
        return a;
    }

    /**
     * This returns null when there is no dialog, since the wait in send can call it before any
     * alert exists.
     */
    static String message(AlertDialog d) {
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** Clicks send and waits for a new dialog that says msg. */
    static AlertDialog send(Activity a, String msg) {
        // The earlier dialog is kept so an old alert with the same message cannot end the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.buttonSend).performClick();
        StandIn.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && msg.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void listingFromTabZeroUploadsAndFinishesWithOk() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.mainPage.getView().findViewById(R.id.btnlisting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Listing a = Robolectric.buildActivity(Listing.class, intent).setup().get();
        Button send = a.findViewById(R.id.buttonSend);
        // Send starts disabled and is enabled only after the agreement box is ticked.
        assertFalse(send.isEnabled());
        for (int i = 0; i < REQUIRED.length; i++)
            type(a, REQUIRED[i], VALUES[i]);
        a.findViewById(R.id.checkBoxAgree).performClick();
        assertTrue(send.isEnabled());

        send.performClick();
        // Right after the click, the latest dialog is the progress dialog, and it must be gone by
        // the time the success alert shows.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        StandIn.waitUntil(() -> SENT.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertFalse(progress.isShowing());
        Button done = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        // The success alert's positive button reads 完成, and clicking it finishes the form with
        // RESULT_OK.
        assertEquals("完成", done.getText().toString());
        done.performClick();
        StandIn.waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void requiredFieldsAreReportedInOrderAndSendWaitsForAgreement() {
        Listing a = Robolectric.buildActivity(Listing.class).setup().get();
        Button send = a.findViewById(R.id.buttonSend);
        // Ticking and unticking agree alone turns send on and off while every field is still
        // empty, so the button follows only the checkbox.
        a.findViewById(R.id.checkBoxAgree).performClick();
        assertTrue(send.isEnabled());
        a.findViewById(R.id.checkBoxAgree).performClick();
        assertFalse(send.isEnabled());
        a.findViewById(R.id.checkBoxAgree).performClick();

        String[] msgs = {"請輸入物業地址", "請輸入大廈 / 屋苑名稱", "請輸入面積", "請輸入售價 / 租金", "請輸入姓名", "請輸入電話"};
        // In each round, send reports the first field still empty, then that field is typed. For
        // example, the first click gives the address message, and the second, after the address is
        // filled, gives the building message.
        int kept = ListingFeeds.listings.size();
        for (int i = 0; i < REQUIRED.length; i++) {
            assertEquals(msgs[i], message(send(a, msgs[i])));
            type(a, REQUIRED[i], VALUES[i]);
        }
        // No listing may reach the server while a required field is empty.
        assertEquals(kept, ListingFeeds.listings.size());
    }

    @Test
    public void spinnersAndFieldsReachTheServerAsTyped() {
        Listing a = filledAndAgreed();
        type(a, R.id.editTextRemarks, "100% 實用 + 車位");
        Spinner lstype = a.findViewById(R.id.spinnerLstype), region = a.findViewById(R.id.spinnerRegion);
        // Region position 1 and lstype position 2 must arrive as the displayed item text. Bedrooms
        // position 3 arrives as "3 間", and the untouched bathrooms spinner arrives as "--".
        lstype.setSelection(2);
        region.setSelection(1);
        ((Spinner) a.findViewById(R.id.spinnerBedrooms)).setSelection(3);
        send(a, SENT);

        // The newest stored listing is the one this test just sent.
        Map<String, String> kept = ListingFeeds.listings.get(ListingFeeds.listings.size() - 1);
        assertEquals("放售/放租", kept.get("lstype"));
        assertEquals(lstype.getSelectedItem(), kept.get("lstype"));
        assertEquals("九龍", kept.get("region"));
        assertEquals(region.getSelectedItem(), kept.get("region"));
        assertEquals("3 間", kept.get("bedrooms"));
        assertEquals("--", kept.get("bathrooms"));
        for (int i = 0; i < REQUIRED.length; i++)
            assertEquals(VALUES[i], kept.get(new String[]{"propaddress", "building", "size", "price", "name", "tel"}[i]));
        assertEquals("100% 實用 + 車位", kept.get("remarks"));
        // ts must be exactly fourteen digits.
        assertTrue(kept.get("ts").matches("\\d{14}"));
    }

    @Test
    public void failedUploadShowsTheRetryMessage() {
        Listing a = filledAndAgreed();
        int kept = ListingFeeds.listings.size();
        // With the server stopped the upload fails and the retry alert stays showing. finally
        // restarts the server, and afterwards no listing was stored and the form is still open.
        StandInServer.stop();
        try {
            assertTrue(send(a, RETRY).isShowing());
        } finally {
            StandIn.start();
        }
        assertEquals(kept, ListingFeeds.listings.size());
        assertFalse(a.isFinishing());
    }
}
