/*
 * Static helpers with no shared state, covering hashing, device and display facts, and a check for
 * the published version. md5, getDeviceInfoUrl and getVersionNumber catch their failures and
 * return fallback values instead of throwing.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Utils {

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // Any exception returns an empty string.
            return "";
        }
    }

    /**
     * Device and app facts as "key=value&..." for the feed servers, with no leading "&"; callers
     * join it to their own parameters.
     */
    public static String getDeviceInfoUrl(Context context) {
        // Stays empty if the package lookup fails, which gives "appver=" with no value.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // The space between manufacturer and model is encoded as "+"; osver is the API level
            // as a plain integer.
            return "device=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")
                    + "&osver=" + Build.VERSION.SDK_INT
                    + "&appver=" + URLEncoder.encode(version, "UTF-8");
        } catch (Exception e) {
            // If encoding throws, only the API level is sent.
            return "osver=" + Build.VERSION.SDK_INT;
        }
    }

    public static int getDisplayWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Width in pixels as the default display reports it; WebViewer divides it by a page width
        // to get its zoom.
        return metrics.widthPixels;
    }

    public static String getAppLable(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The latest published version, the first line of the version feed; null on any failure. */
    public static String getVersionNumber(Context context) {
        try {
            // Blocks on the network; Android refuses network access on the main thread, and that
            // exception would end in null here.
            URL url = new URL("https://app.listings.example/" + context.getResources().getString(R.string.app_agent_dir) + "/rss/version.php?os=android");
            BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
            String line = reader.readLine();
            reader.close();
            // Only the first line is used, with surrounding whitespace trimmed; an empty response
            // gives null.
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }
}
