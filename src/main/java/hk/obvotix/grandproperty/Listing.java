/*
 * Collects a property listing form (owner contact details, property address, type, region, size,
 * price, room counts and remarks), checks the required fields and posts them as a form-encoded
 * request from a background task. onChangeLocale inflates the layout, sets the localized labels
 * and binds the view fields. It then calls initPcpd, which sets up the consent text and the
 * checkbox that gates the send button. sendOnClick turns the inputs into URL-encoded string
 * fields, validates them, builds the shared postDataParams with a timestamp-derived cid and starts
 * uploadTask. uploadTask reads that JSONObject, sends it through getPostDataString and shows the
 * server's answer in a dialog; on success the activity finishes with RESULT_OK.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Form screen for submitting a listing. The view fields are only assigned in onChangeLocale, so
 * sendOnClick and initPcpd rely on it having run first.
 */
public class Listing extends ABActivity {

    EditText editTextName, editTextTel, editTextFax, editTextEmail, editTextAddress;
    Spinner spinnerLstype, spinnerRegion;
    EditText editTextPropaddress, editTextBuilding, editTextBlock, editTextFloor, editTextUnit, editTextSize, editTextPrice;

    Spinner spinnerBedrooms, spinnerBathrooms;
    EditText editTextRemarks;

    /**
     * These hold URL-encoded values for the upload. sendOnClick empties them and then sets each
     * one whose input is non-empty, so a field cleared after an earlier send is sent empty.
     */
    String stringName = "", stringTel = "", stringFax = "", stringEmail = "", stringAddress = "";
    String stringLstype = "", stringRegion = "";
    String stringPropaddress = "", stringBuilding = "", stringBlock = "", stringFloor = "", stringUnit = "";
    String stringSize = "", stringPrice = "";
    String stringBedrooms = "", stringBathrooms = "";
    String stringRemarks = "";

    /**
     * Kept so that the inner uploadTask and closeKeyboard can use this activity as the Context for
     * dialogs and system services.
     */
    Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
    }

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        // The layout is inflated again on every call, and each view field below is re-fetched.
        // References from an earlier inflation are replaced, and this code does not carry earlier
        // typed input over.
        setContentView(R.layout.listing);

        /* Set Language String */
        TextView mustinput = findViewById(R.id.mustinput);
        TextView address = findViewById(R.id.address);
        TextView propertyname = findViewById(R.id.propertyname);
        TextView saleable = findViewById(R.id.saleable);
        TextView name = findViewById(R.id.name);
        TextView phone = findViewById(R.id.phone);
        TextView price = findViewById(R.id.price);

        // Each label string is parsed as HTML, so any markup in the localized text is rendered
        // rather than shown literally.
        mustinput.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Must_Input)));
        address.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Address)));
        propertyname.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Property_Name)));
        saleable.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Saleable)));
        name.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Name)));
        phone.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Tel)));
        price.setText(Html.fromHtml(Language.MyLocalizedString(this, R.string.Listing_Price)));

        editTextName = findViewById(R.id.editTextName);
        editTextTel = findViewById(R.id.editTextTel);
        editTextFax = findViewById(R.id.editTextFax);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextAddress = findViewById(R.id.editTextAddress);

        spinnerRegion = findViewById(R.id.spinnerRegion);
        spinnerLstype = findViewById(R.id.spinnerLstype);

        editTextPropaddress = findViewById(R.id.editTextPropaddress);
        editTextBuilding = findViewById(R.id.editTextBuilding);
        editTextBlock = findViewById(R.id.editTextBlock);
        editTextFloor = findViewById(R.id.editTextFloor);
        editTextUnit = findViewById(R.id.editTextUnit);
        editTextSize = findViewById(R.id.editTextSize);
        editTextPrice = findViewById(R.id.editTextPrice);

        spinnerBedrooms = findViewById(R.id.spinnerBedrooms);
        spinnerBathrooms = findViewById(R.id.spinnerBathrooms);

        editTextRemarks = findViewById(R.id.editTextRemarks);

        // Runs after each inflation because the consent text, checkbox tint and send button state
        // all belong to the freshly inflated layout.
        initPcpd();
    }

    /**
     * Fills in the personal-data notice and turns the underlined words in the consent sentence
     * into tappable links. It then syncs the send button with the checkbox's current state.
     */
    public void initPcpd() {
        TextView pcpd = findViewById(R.id.textPcpd);
        pcpd.setText("本公司擬使用閣下的個人姓名、電話號碼、傳真、地址或電郵地址處理閣下的申請、回覆閣下查詢並作地產代理服務的促銷及向閣下提供" + getResources().getString(R.string.app_name) + "的資訊。\n本公司在未得閣下的同意之前，不能如此使用閣下的個人資料並向閣下作直接促銷。");

        CheckBox agree = findViewById(R.id.checkBoxAgree);
        // Tints the checkbox with a fixed colour through CompoundButtonCompat, regardless of the
        // theme.
        CompoundButtonCompat.setButtonTintList(agree, ColorStateList.valueOf(Color.parseColor("#ff4b3400")));

        Spanned htmlAsSpanned = Html.fromHtml("本人已查閱貴公司的 <u>私隱政策</u> 和 收集個人資料聲明，並同意貴公司使用本人於此所填寫的個人資料作直接促銷。");
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(htmlAsSpanned);

        // Html.fromHtml turns each <u> tag into an UnderlineSpan. Each one found here gets a
        // ClickableSpan over the same range with the same flags.
        UnderlineSpan[] underlined = spanTxt.getSpans(0, spanTxt.length(), UnderlineSpan.class);
        for (UnderlineSpan span : underlined) {
            int start = spanTxt.getSpanStart(span);
            int end = spanTxt.getSpanEnd(span);
            int flags = spanTxt.getSpanFlags(span);

            // The span's own text is captured per iteration, so the click handler can tell which
            // underlined phrase was tapped.
            String spanText = spanTxt.toString().substring(start, end);

            ClickableSpan myClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Only the privacy-policy phrase opens anything; a tap on any other underlined
                    // text does nothing.
                    if (spanText.equals("私隱政策"))
                        openPrivacyPolicy();
                }

            };
            spanTxt.setSpan(myClickableSpan, start, end, flags);
        }

        TextView textAgree = findViewById(R.id.textAgree);
        textAgree.setText(spanTxt);
        // ClickableSpan only receives taps when the TextView has LinkMovementMethod set.
        textAgree.setMovementMethod(LinkMovementMethod.getInstance());

        // Called once here so that the send button starts enabled or disabled to match the
        // checkbox.
        checkBoxAgreeOnClick(agree);
    }

    /**
     * Opens WebViewer on the agent-specific privacy policy page. It passes the title, the URL and
     * a page width of 410 as extras.
     */
    public void openPrivacyPolicy() {
        Intent intent = new Intent(this, WebViewer.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "私隱政策");
        bundle.putString("link", "https://app.listings-host.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/privacy_policy.php");
        bundle.putInt("pagewidth", 410);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Takes a View so it can serve as a click handler. It casts the view to CheckBox, so any other
     * view type would throw.
     */
    public void checkBoxAgreeOnClick(View v) {
        boolean checked = ((CheckBox) v).isChecked();

        Button buttonSend = findViewById(R.id.buttonSend);

        // Checked enables the button at full opacity. Unchecked disables it and shows it at half
        // opacity as a visual cue.
        if (checked) {
            buttonSend.setEnabled(checked);
            buttonSend.setAlpha(1.0f);
        } else {
            buttonSend.setEnabled(checked);
            buttonSend.setAlpha(0.5f);
        }
    }

    public void sendOnClick(View v) {
        /* Get EditText String */
        String strName = editTextName.getText().toString();
        String strTel = editTextTel.getText().toString();
        String strFax = editTextFax.getText().toString();
        String strEmail = editTextEmail.getText().toString();
        String strAddress = editTextAddress.getText().toString();

        int position;
        // Maps the listing-type spinner position to a fixed Chinese label. Any position beyond 2,
        // including -1 when nothing is selected, becomes "--".
        position = spinnerLstype.getSelectedItemPosition();
        switch (position) {
            case 0:
                stringLstype = "放售";
                break;
            case 1:
                stringLstype = "放租";
                break;
            case 2:
                stringLstype = "放售/放租";
                break;
            default:
                stringLstype = "--";
                break;
        }

        // Same mapping for region: positions 0 to 2 give fixed labels and anything else gives
        // "--".
        position = spinnerRegion.getSelectedItemPosition();
        switch (position) {
            case 0:
                stringRegion = "香港島";
                break;
            case 1:
                stringRegion = "九龍";
                break;
            case 2:
                stringRegion = "新界";
                break;
            default:
                stringRegion = "--";
                break;
        }

        String strPropaddress = editTextPropaddress.getText().toString();
        String strBuilding = editTextBuilding.getText().toString();
        String strBlock = editTextBlock.getText().toString();
        String strFloor = editTextFloor.getText().toString();
        String strUnit = editTextUnit.getText().toString();
        String strSize = editTextSize.getText().toString();
        String strPrice = editTextPrice.getText().toString();

        // The spinner position is taken as the room count itself. Position 0 (and -1) means "not
        // specified" and stays "--", while position 3 yields "3 間".
        stringBedrooms = "--";
        int posBedrooms = spinnerBedrooms.getSelectedItemPosition();
        if (posBedrooms > 0) stringBedrooms = posBedrooms + " 間";

        stringBathrooms = "--";
        int posBathrooms = spinnerBathrooms.getSelectedItemPosition();
        if (posBathrooms > 0) stringBathrooms = posBathrooms + " 間";

        String strRemarks = editTextRemarks.getText().toString();

        stringName = stringTel = stringFax = stringEmail = stringAddress = "";
        stringPropaddress = stringBuilding = stringBlock = stringFloor = stringUnit = "";
        stringSize = stringPrice = stringRemarks = "";

        try {
            if (strName.length() > 0) stringName = URLEncoder.encode(strName, "UTF-8");
            if (strTel.length() > 0) stringTel = URLEncoder.encode(strTel, "UTF-8");
            if (strFax.length() > 0) stringFax = URLEncoder.encode(strFax, "UTF-8");
            if (strEmail.length() > 0) stringEmail = URLEncoder.encode(strEmail, "UTF-8");
            if (strAddress.length() > 0) stringAddress = URLEncoder.encode(strAddress, "UTF-8");

            // These four fields were just reassigned above, so they are never empty here and are
            // always encoded. Because they are reset on every call, encoding them in place does
            // not stack across repeated sends.
            if (stringLstype.length() > 0) stringLstype = URLEncoder.encode(stringLstype, "UTF-8");
            if (stringRegion.length() > 0) stringRegion = URLEncoder.encode(stringRegion, "UTF-8");
            if (strPropaddress.length() > 0) stringPropaddress = URLEncoder.encode(strPropaddress, "UTF-8");
            if (strBuilding.length() > 0) stringBuilding = URLEncoder.encode(strBuilding, "UTF-8");
            if (strBlock.length() > 0) stringBlock = URLEncoder.encode(strBlock, "UTF-8");
            if (strFloor.length() > 0) stringFloor = URLEncoder.encode(strFloor, "UTF-8");
            if (strUnit.length() > 0) stringUnit = URLEncoder.encode(strUnit, "UTF-8");

            if (strSize.length() > 0) stringSize = URLEncoder.encode(strSize, "UTF-8");
            if (strPrice.length() > 0) stringPrice = URLEncoder.encode(strPrice, "UTF-8");

            if (stringBedrooms.length() > 0) stringBedrooms = URLEncoder.encode(stringBedrooms, "UTF-8");
            if (stringBathrooms.length() > 0) stringBathrooms = URLEncoder.encode(stringBathrooms, "UTF-8");

            if (strRemarks.length() > 0) stringRemarks = URLEncoder.encode(strRemarks, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /* check Valid */
        String msg = "";

        // Checks the raw input, not the encoded value, and only the first empty required field is
        // reported. For example, with both building and price empty, only the building message is
        // shown.
        if (strPropaddress.length() == 0) msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Address);
        else if (strBuilding.length() == 0) msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Bname);
        else if (strSize.length() == 0) msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Area);
        else if (strPrice.length() == 0) msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Price);
        else if (strName.length() == 0) msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Name);
        else if (strTel.length() == 0) msg = Language.MyLocalizedString(this, R.string.Listing_Msg_Tel);

        // On a validation failure only the dialog appears and nothing is sent. The encoded fields
        // above have still been updated.
        if (msg.length() > 0) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(Language.MyLocalizedString(this, R.string.Listing));
            adb.setMessage(msg);
            adb.setPositiveButton("OK", null);
            adb.show();
        } else {

            // The keyboard is hidden before the progress dialog appears.
            closeKeyboard();

            try {
                // A new JSONObject is built on every send, so the task started below reads this
                // send's values from the shared field.
                postDataParams = new JSONObject();

                // "HH" is the 24-hour clock, so 01:05 and 13:05 on the same day format
                // differently and the cid and ts values do not repeat within a day.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String timestamp = simpleDateFormat.format(new Date());

                // cid is the MD5 of the timestamp joined with a fixed suffix. The same timestamp
                // is also sent as ts.
                String key = Utils.md5(timestamp + "CID_SALT_PLACEHOLDER");

                postDataParams.put("cid", key);

                postDataParams.put("propaddress", stringPropaddress);
                postDataParams.put("building", stringBuilding);
                postDataParams.put("block", stringBlock);
                postDataParams.put("floor", stringFloor);
                postDataParams.put("unit", stringUnit);

                postDataParams.put("region", stringRegion);
                postDataParams.put("lstype", stringLstype);
                postDataParams.put("size", stringSize);
                postDataParams.put("price", stringPrice);
                postDataParams.put("bedrooms", stringBedrooms);
                postDataParams.put("bathrooms", stringBathrooms);
                postDataParams.put("remarks", stringRemarks);

                postDataParams.put("name", stringName);
                postDataParams.put("tel", stringTel);
                postDataParams.put("fax", stringFax);
                postDataParams.put("email", stringEmail);
                postDataParams.put("address", stringAddress);

                postDataParams.put("ts", timestamp);
                // Started without arguments; doInBackground reads postDataParams instead of its
                // params.
                new uploadTask().execute();
            } catch (Exception e) {
                // A failure while building the request is only logged: no dialog is shown and
                // nothing is sent.
                Log.d("Exception: ", e.getMessage() + "");
            }
        }
    }

    /**
     * Written by sendOnClick and read by uploadTask.doInBackground on a background thread.
     */
    JSONObject postDataParams;

    /**
     * Joins every key/value pair in the JSONObject's key order as key=value with "&" between
     * pairs. Each key and value is URL-encoded as given, so {"a":"x y"} becomes "a=x+y".
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            // The flag keeps a "&" from appearing before the first pair; an empty object yields
            // "".
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Hides the soft keyboard using the window token of the currently focused view.
     * HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly.
     */
    private void closeKeyboard() {
        // 關閉軟件盤
        InputMethodManager inputManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Posts postDataParams to the listing endpoint off the main thread. It returns the first line
     * of a 200 response, or "ERROR", for onPostExecute to judge.
     */
    protected class uploadTask extends AsyncTask<String, Integer, String> {

        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            // The spinner dialog cannot be cancelled, which blocks further input until
            // onPostExecute dismisses it.
            pd = new ProgressDialog(activity);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_Sending));
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {

            try {

                URL url = new URL("https://app.listings-host.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/listing.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connecting and reading each have their own 15-second limit. A timeout throws and
                // is reported as "ERROR".
                conn.setReadTimeout(15000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, StandardCharsets.UTF_8));

                // The body is written as UTF-8 and both streams are closed before the response
                // code is read.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // Only HTTP 200 leads to reading the body; any other status falls through to
                // "ERROR".
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    // only the first line of the response is used
                    StringBuilder sb = new StringBuilder("");
                    // readLine strips the line terminator, so the first line can be compared
                    // exactly with the success token. An empty body returns "".
                    String line = reader.readLine();
                    if (line != null) {
                        sb.append(line);
                    }
                    reader.close();
                    return sb.toString();
                }

            } catch (Exception e) {
                // any failure is reported as an upload error
            }

            // Returned for non-200 responses and for any exception on the way.
            return "ERROR";
        }

        @Override
        protected void onPostExecute(String result) {

            // The progress dialog is dismissed first, whatever the result.
            pd.dismiss();

            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
            try {
                // Success requires the first response line to equal this token exactly. Anything
                // else, including "ERROR" and "", shows the retry message.
                if (result != null && result.equals("UPLOADCOMPLETE_200")) {
                    adb.setMessage(Language.MyLocalizedString(activity, R.string.Listing_Msg_SendSuccess));
                    adb.setPositiveButton(Language.MyLocalizedString(activity, R.string.Complete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    // Tapping the button returns RESULT_OK with an empty Intent to
                                    // the caller and closes the form.
                                    activity.setResult(RESULT_OK, intent);
                                    activity.finish();
                                }
                            });
                    adb.create().show();
                } else {
                    adb.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
                    adb.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
                    adb.create().show();
                }
            } catch (Exception e) {
                // If building the dialog above throws, the same error dialog is shown instead.
                adb.setMessage(Language.MyLocalizedString(activity, R.string.Upload_error_CM_Please_try_again_later_DT_DT_DT));
                adb.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
                adb.create().show();
            }
        }
    }
}
