/*
 * Shows a home screen with three image buttons and a grid of featured listings. The buttons open
 * the listing screen, a branch call dialog, or PropList with an empty building filter. On view
 * creation InitTask downloads an XML feed off the main thread and parses each item into parallel
 * string arrays. On success it publishes those arrays to the fragment and binds a HostListAdapter,
 * and tapping a cell opens PropDetail with that slot's ref and cestate. onResume runs
 * CheckAppVersionUpdate at most once a day while this retained instance lives, comparing versions
 * through isNewer. The call flow keeps the chosen number in callstring so it outlasts the
 * permission request.
 */
package hk.obvotix.grandproperty;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MainPage extends Fragment {

    /**
     * Set again in onViewCreated as well as onCreate: with setRetainInstance the fragment outlives
     * its host, and onCreate does not run again for a new one.
     */
    Activity activity;

    /**
     * Parallel arrays of the last whole load, handed over by InitTask on the main thread, one slot
     * per feed item; index i in each refers to the same listing, and a slot stays null if that
     * item lacks the tag.
     */
    String[] dRef;
    String[] dDistrict;
    String[] dBuilding;
    String[] dSize;
    String[] dPrice;
    String[] dRent;
    String[] dThumbnail;
    String[] dCestate;
    /**
     * One downloader for the fragment's lifetime, shared by every row the adapter binds; its mode
     * is set once in onCreate.
     */
    ImageDownloader imageDownloader;
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, which still fits in an int.
     */
    private static final int APP_UPDATE_CHECK = 24*60*60*1000;
    /**
     * Starting at 0 makes the first onResume pass the interval test, since the current time minus
     * 0 is far above one day.
     */
    long lastAppUpdateCheckTime = 0;
    /**
     * Installed versionName, read in onViewCreated and later split on dots by isNewer.
     */
    String currentVersion = "";

    /**
     * Kept so onCreateView hands back the same inflated layout, with its grid and adapter, when
     * the view is asked for again.
     */
    View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the arrays, rootView and lastAppUpdateCheckTime, across
        // configuration changes.
        setRetainInstance(true);
        activity = getActivity();
        imageDownloader = new ImageDownloader();
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout inflated earlier is reused as is; onViewCreated still runs afterwards and sets
        // its listeners again.
        if(rootView != null){
            return rootView;
        }else {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.main_page, container, false);
            return rootView;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();

        //listing
        ImageView listingImageView = rootView.findViewById(R.id.btnlisting);
        listingImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listingOnClick();
            }
        });

        //contact
        ImageView callImageView = rootView.findViewById(R.id.btncontact);
        callImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setcall();
            }
        });

        //more
        ImageView moreImageView = rootView.findViewById(R.id.btnmore);
        moreImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The more button opens PropList with building set to an empty string rather than
                // a particular building.
                Intent intent = new Intent(activity, PropList.class);
                Bundle bundle = new Bundle();
                bundle.putString("building","");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // A new load starts on every view creation, including after a host change; each task hands
        // over its arrays only if it finishes without error.
        new InitTask().execute(activity);
        //get the current version
        try {
            String packageName = activity.getPackageName();
            currentVersion = activity.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The empty fallback reads as version 0 in the update check.
            currentVersion = "";
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // check for app update - only if it has been more than one day of last check
        if (System.currentTimeMillis() - lastAppUpdateCheckTime > APP_UPDATE_CHECK) {
            new CheckAppVersionUpdate().execute();
        }

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onDetach(){
        super.onDetach();
    }

    /**
     * Called from the grid's item listener with the adapter position, which indexes every parallel
     * array because the adapter was built from the same load. An empty ref means the tap does
     * nothing.
     */
    public void openItem(int position){
        if(!dRef[position].equals("")) {
            Intent intent = new Intent(activity, PropDetail.class);
            Bundle bundle = new Bundle();
            bundle.putString("ref", dRef[position]);
            bundle.putString("cestate", dCestate[position]);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * The four arrays are expected to match in length, since getCount uses only bldg. A null photo
     * entry (an item without a thumbnail) shows the placeholder.
     */
    public class HostListAdapter extends BaseAdapter {
        private  Context context;
        private  final String[] bldg;
        private  final String[] area;
        private  final String[] price;
        private  final String[] photo;
        /**
         * Looked up from the context each time getView has to inflate a new row.
         */
        private LayoutInflater inflater=null;
        /**
         * Stores the arrays as given; onPostExecute passes building, size, price and thumbnail as
         * bldg, area, price and photo.
         */
        private HostListAdapter(Context context, String[] bldg, String[] area, String[] price, String[] photo) {
            this.context = context;
            this.bldg = bldg;
            this.area = area;
            this.price = price;
            this.photo = photo;
        }
        @Override
        public int getCount() {
            // The row count comes from bldg alone; an empty feed gives 0 rows and an empty grid.
            return bldg.length;
        }
        @Override
        public Object getItem(int position) {
            return bldg[position];
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses the view-holder pattern: a recycled convertView already carries its
         * ViewHolderHostlist as its tag, so findViewById runs only when a row is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView=convertView;
            ViewHolderHostlist holder;

            if (rowView==null) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.hotlistitem, parent, false);
                holder = new ViewHolderHostlist();
                holder.textViewBldg = rowView.findViewById(R.id.textBuilding);
                holder.textViewArea = rowView.findViewById(R.id.textArea);
                holder.textViewPrice = rowView.findViewById(R.id.textPrice);
                holder.photoView = rowView.findViewById(R.id.imagePhoto);
                rowView.setTag(holder);
            }
            // Read back from the tag on both paths, so a fresh row and a recycled one go through
            // the same binding below.
            holder = (ViewHolderHostlist) rowView.getTag();
            // Each text view is tagged with the current position, replacing the position of the
            // row it was recycled from.
            holder.textViewBldg.setTag(position);
            holder.textViewArea.setTag(position);
            holder.textViewPrice.setTag(position);

            // A null slot, from an item that lacked the tag, shows as empty text.
            holder.textViewBldg.setText(bldg[position]);
            holder.textViewArea.setText(area[position]);
            holder.textViewPrice.setText(price[position]);
            // Each row sets its image in one branch or the other, so a recycled row never keeps
            // the previous item's picture; for example a reused row for an item with no thumbnail
            // gets the placeholder.
            if (photo[position] != null && photo[position].length() > 0) {
                imageDownloader.download(photo[position], holder.photoView);
            } else
                holder.photoView.setImageResource(R.drawable.placeholder);
            return rowView;
        }
    }

    /**
     * Cached child views of one hotlistitem row, stored as that row's tag.
     */
    private static class ViewHolderHostlist {
        TextView textViewArea;
        TextView textViewBldg;
        TextView textViewPrice;
        ImageView photoView;
    }

    private class InitTask extends AsyncTask<Context, Integer, String> {
        // The task fills its own arrays, which hide the fragment's; onPostExecute hands them to the
        // fragment only after a whole load, so a tap never reads arrays that are still being filled.
        String[] dRef, dDistrict, dBuilding, dSize, dPrice, dRent, dThumbnail, dCestate;

        // Do the long-running work in here
        protected String doInBackground(Context... contexts) {
            try {
                // The feed's directory comes from the app_agent_dir string resource, so the
                // build's resources choose which agent's hot list is loaded.
                URL url = new URL("https://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/hotlist.php?os=android");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities out of the downloaded feed where the parser allows it
                try {
                    // A parser that rejects these feature names throws
                    // ParserConfigurationException, which is ignored so parsing still goes ahead
                    // with its defaults.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc;
                // try-with-resources closes the network stream whether parsing succeeds or throws.
                try (InputStream in = url.openStream()) {
                    doc = db.parse(new InputSource(in));
                }
                // Merges adjacent text nodes so each field's whole value sits in its first child.
                doc.getDocumentElement().normalize();
                // getElementsByTagName returns items in document order, so feed item i fills slot
                // i of every array.
                NodeList nodeList = doc.getElementsByTagName("item");
                int items = nodeList.getLength();

                // The task's arrays are replaced before being filled, so a failure partway leaves
                // them partly filled and returns "ERROR", and the fragment keeps its last arrays.
                dRef = new String[items];
                dDistrict = new String[items];
                dBuilding = new String[items];
                dSize = new String[items];
                dPrice = new String[items];
                dRent = new String[items];
                dThumbnail = new String[items];
                dCestate = new String[items];
                for (int i = 0; i < items; i++) {
                    Node node = nodeList.item(i);
                    NodeList fields = node.getChildNodes();
                    // Child names are matched case-insensitively; whitespace text nodes and
                    // unknown tags match none and are skipped, and a repeated tag overwrites the
                    // earlier value.
                    for (int j = 0; j < fields.getLength(); j++) {
                        Node field = fields.item(j);
                        String name = field.getNodeName();
                        // A field element with no text child gives a null first child; the
                        // exception this raises reaches the outer catch and the whole load returns
                        // ERROR.
                        if (name.equalsIgnoreCase("building"))
                            dBuilding[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("ref"))
                            dRef[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("district"))
                            dDistrict[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("size"))
                            dSize[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("price"))
                            dPrice[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("rent"))
                            dRent[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("thumbnail"))
                            dThumbnail[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("cestate"))
                            dCestate[i] = field.getFirstChild().getNodeValue().trim();
                    }
                }
                // Reached only after every item has been read.
                return "OK";
            } catch (Exception e) {
                // Any failure, whether network, parsing or a missing text node, is printed and
                // falls through to ERROR.
                System.out.println("XML Pasing Excpetion = " + e);
            }
            return "ERROR";
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On ERROR the fragment keeps the arrays and grid from its previous load, or has none
            // if no load has succeeded yet.
            if(!result.equals("ERROR")) {
                MainPage.this.dRef = dRef;
                MainPage.this.dDistrict = dDistrict;
                MainPage.this.dBuilding = dBuilding;
                MainPage.this.dSize = dSize;
                MainPage.this.dPrice = dPrice;
                MainPage.this.dRent = dRent;
                MainPage.this.dThumbnail = dThumbnail;
                MainPage.this.dCestate = dCestate;
                try {
                    GridView gridView = rootView.findViewById(R.id.hotListGridView);
                    // Only building, size, price and thumbnail are shown; district and rent stay
                    // in the arrays alone.
                    gridView.setAdapter(new HostListAdapter(activity, dBuilding, dSize, dPrice, dThumbnail));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position passed here is the same index used into dRef and
                            // dCestate by openItem.
                            openItem(position);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void listingOnClick() {
        // Opens the Listing screen with no extras.
        Intent intent = new Intent(activity, Listing.class);
        startActivity(intent);
    }

    /**
     * Holds the number picked in setcall so onRequestPermissionsResult can place the call once the
     * permission dialog returns.
     */
    String callstring;
    public void setcall() {
        // ContactName and ContactTel are paired by index: picking the second branch name dials the
        // second number.
        String[] ContactName = { "大棠分行","錦田分行"};
        final String[] ContactTel = { "21234567","21234568"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("請選擇分行");

        builder.setItems(ContactName, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored before calling, because call may only request the permission and the
                // retry reads callstring later.
                callstring = ContactTel[which];
                call(callstring);
            }
        });
        builder.create().show();
        return;
    }

    static final int REQUEST_PERMISSIONS_PHONE_CALL = 101;
    /**
     * Without CALL_PHONE this only asks for the permission, and the call happens in
     * onRequestPermissionsResult; with it, an empty number is ignored and any other starts
     * ACTION_CALL with a tel: URI, which dials directly.
     */
    public void call(String number) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions routes the answer to this fragment's
            // onRequestPermissionsResult with request code 101.
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
        } else {
            try {
                if (!number.equals("")) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + number));
                    startActivity(callIntent);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_PHONE_CALL) {
            // On grant the call is retried with the stored callstring; a denial or an empty result
            // from an interrupted request does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                call(callstring);
            }
            return;
        }
    }

    private void startAppSettingsConfigActivity() {
        Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        appSettingsIntent.setData(Uri.parse("package:" + activity.getPackageName()));
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(appSettingsIntent);
    }
    private void showMessageOKCancel(String message,  DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("好", onClickListener)
                .setNegativeButton("不要", null)
                .create()
                .show();
    }

    /**
     * Compares the installed versionName with the latest version from Utils part by part (see
     * isNewer). For example, "1.10" is above "1.9".
     */
    private class CheckAppVersionUpdate extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stamped when the check starts rather than when it succeeds, so a failed or empty
            // fetch still waits a full day before the next try.
            lastAppUpdateCheckTime = System.currentTimeMillis();// note the check time
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the main thread; whatever Utils.getVersionNumber returns goes to
            // onPostExecute unchanged.
            return Utils.getVersionNumber(activity);
        }

        @Override
        protected void onPostExecute(final String latestVersion) {
            super.onPostExecute(latestVersion);

            // The guards cover null or empty latest versions; isNewer reads any other name.
            if(latestVersion != null && !latestVersion.isEmpty() && isNewer(currentVersion, latestVersion)){
                final String appName = Utils.getAppLable(activity);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                builder.setTitle("版本更新");
                // Together with setCanceledOnTouchOutside below, neither back nor an outside tap
                // closes the dialog, so the user must pick one of the two buttons.
                builder.setCancelable(false);
                builder.setMessage(appName + "有新版本可用。請立即更新到" +
                        latestVersion + "版本。");
                builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = activity.getPackageName();
                        try {
                            // The market: URI opens the Play Store app; where no activity handles
                            // it, ActivityNotFoundException falls back to the Play Store web page
                            // for the same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

                // The later button has no listener and only closes the dialog; the next offer
                // comes on a resume after the daily interval.
                builder.setNegativeButton("稍後", null);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                });
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
                android.app.AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }

        }
    }

    /**
     * Whether version latest is above version current, compared by their dot-separated parts as
     * whole numbers ("1.10" is above "1.9", "1.0.1" above "1.0"). A part's digits are read up to
     * its first other character, and a missing or empty part counts as 0.
     */
    private static boolean isNewer(String current, String latest) {
        // Splits on a literal dot; an empty string yields a single empty part, which reads as 0.
        String[] currentParts = current.split("\\."), latestParts = latest.split("\\.");
        // Runs to the longer list, with missing parts of the shorter one treated as 0.
        for (int i = 0; i < Math.max(currentParts.length, latestParts.length); i++) {
            // Each part is cut at its first non-digit and prefixed with 0 before parsing, so "2b3"
            // becomes "02" = 2 and "beta" becomes "0" = 0.
            long currentNumber = Long.parseLong("0" + (i < currentParts.length ? currentParts[i] : "").replaceAll("\\D.*", ""));
            long latestNumber = Long.parseLong("0" + (i < latestParts.length ? latestParts[i] : "").replaceAll("\\D.*", ""));
            // The first differing part decides: for "1.9" against "1.10" the second parts give 9 <
            // 10, so the result is true.
            if (currentNumber != latestNumber) return currentNumber < latestNumber;
        }
        // All parts equal, for example "1.0" against "1", means not newer.
        return false;
    }
}
