/*
 * Waits for the embedded Google map, then downloads the search feed in a background task, parses
 * each result into parallel string arrays, and adds one marker per located result on the main
 * thread. The markerIndex map ties each marker back to its array slot, and the info-window click
 * uses it to pick the ref and cestate sent to PropDetail. The arrays are written only in
 * doInBackground and markerIndex only in onPostExecute, so the order is: map ready, then download,
 * then markers, then clicks.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Map search fragment: the property search results that have coordinates, one marker each. A tap
 * on a marker's info window opens that property in PropDetail.
 */
public class MapSearchV2 extends Fragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Set in onViewCreated; used for resources, the feed URL, the error dialog and the detail
     * Intent.
     */
    Activity activity;
    /**
     * Null until onMapReady; InitTask starts only after it is set, so onPostExecute can add
     * markers to it.
     */
    GoogleMap mMap;

    /** Parallel arrays filled by InitTask, one slot per result; a slot stays null if the result lacks the tag. */
    String[] dRef, dCestate, dAddress, dPrice, dRent, dLatitude, dLongitude;
    /** Marker id to the index of its result in the arrays. */
    HashMap<String, Integer> markerIndex = new HashMap<String, Integer>();

    /**
     * Whole dollars with thousands grouping: a rent of 18000 formats as "$18,000".
     */
    DecimalFormat amountFormat = new DecimalFormat("$#,##0");
    /**
     * Up to three decimals with trailing zeros dropped: 650.5 formats as "$650.5" and 650 as
     * "$650".
     */
    DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.###");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapsearch, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // The map lives in a child fragment of this layout, so it is found through the child
        // fragment manager; getMapAsync calls onMapReady on the main thread once the map is
        // usable.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The listener is set before any marker exists, so every marker added later answers taps
        // on its info window.
        mMap.setOnInfoWindowClickListener(this);
        new InitTask().execute();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers are keyed by the id string the Maps SDK assigns them; a marker with no entry
        // opens nothing.
        Integer position = markerIndex.get(marker.getId());
        if (position != null) {
            Intent intent = new Intent(activity, PropDetail.class);
            Bundle bundle = new Bundle();
            // Only ref and cestate travel to PropDetail, which builds its own page URL from them.
            bundle.putString("ref", dRef[position]);
            bundle.putString("cestate", dCestate[position]);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /** Downloads one page large enough for every result and fills the arrays. It returns "OK" or "ERROR". */
    private class InitTask extends AsyncTask<Void, Integer, String> {
        protected String doInBackground(Void... params) {
            try {
                // start=0&count=1000 asks for one page of up to 1000 results, so the map never
                // pages; the device query string is joined after agtcode.
                URL url = new URL("https://app.listing-service.example/agent/rss/property_search.php?os=android&agtcode=" + activity.getResources().getString(R.string.app_agtcode)
                        + "&" + Utils.getDeviceInfoUrl(activity) + "&start=0&count=1000");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references in the feed are not expanded into their replacement text.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(url.openStream()));
                // Merges adjacent text nodes, so getFirstChild below returns the whole text of
                // each field.
                doc.getDocumentElement().normalize();
                NodeList nodeList = doc.getElementsByTagName("result");
                int items = nodeList.getLength();

                // The arrays are reallocated on each run and sized to the result count; with zero
                // results they are empty and no marker is added.
                dRef = new String[items];
                dCestate = new String[items];
                dAddress = new String[items];
                dPrice = new String[items];
                dRent = new String[items];
                dLatitude = new String[items];
                dLongitude = new String[items];
                for (int i = 0; i < items; i++) {
                    NodeList fields = nodeList.item(i).getChildNodes();
                    // Children include whitespace text nodes named "#text", which match no tag and
                    // are skipped. A matched tag with no text has no first child, so it throws and
                    // the whole load ends as "ERROR".
                    for (int j = 0; j < fields.getLength(); j++) {
                        Node field = fields.item(j);
                        String name = field.getNodeName();
                        // Tag names are matched case-insensitively, so "Ref" or "REF" also fills
                        // dRef.
                        if (name.equalsIgnoreCase("ref"))
                            dRef[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("cestate"))
                            dCestate[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("address"))
                            dAddress[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("price"))
                            dPrice[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("rent"))
                            dRent[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("latitude"))
                            dLatitude[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("longitude"))
                            dLongitude[i] = field.getFirstChild().getNodeValue().trim();
                    }
                }
                return "OK";
            } catch (Exception e) {
                // Any exception from the network, the parser or a missing text node ends here, and
                // the task then returns "ERROR".
                System.out.println("XML Pasing Excpetion = " + e);
            }
            return "ERROR";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On error no marker is drawn, and the arrays, which may be partly filled or still
            // null, are not read.
            if (result.equals("ERROR")) {
                Dialog.connectionFailed(activity);
                return;
            }
            for (int i = 0; i < dRef.length; i++) {
                // Results without coordinates have no place on the map.
                if (dLatitude[i] == null || dLongitude[i] == null)
                    continue;
                String snippet;
                // Sale price is used over rent when a result has both. Price is in 萬, so "650.5"
                // shows as "售價 : $650.5萬". A result with neither gets an empty snippet.
                if (dPrice[i] != null)
                    snippet = "售價 : " + amount3dFormat.format(Double.parseDouble(dPrice[i])) + "萬";
                else if (dRent[i] != null)
                    snippet = "租金 : " + amountFormat.format(Double.parseDouble(dRent[i]));
                else
                    snippet = "";
                // The title is the address, which stays null if the result lacked that tag.
                Marker marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(Double.parseDouble(dLatitude[i]), Double.parseDouble(dLongitude[i])))
                        .title(dAddress[i])
                        .snippet(snippet));
                // Records which array slot this marker came from, for onInfoWindowClick.
                markerIndex.put(marker.getId(), i);
            }
        }
    }
}
