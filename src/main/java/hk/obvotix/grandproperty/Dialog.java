/*
 * Shows an alert telling the user the network connection failed, with one OK button in the app's
 * own language that only closes it.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.app.AlertDialog;

public class Dialog {

    public static void connectionFailed(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("網絡連線失敗，請稍後再試。");
        builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
        builder.create().show();
    }
}
