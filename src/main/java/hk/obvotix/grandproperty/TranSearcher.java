/*
 * Downloads the transaction feed in a background task each time the view is created. It stores
 * each item's date, building, size and price in four parallel arrays, then on the main thread
 * shows either the list or a no-record panel. TranListAdapter reads those arrays directly by
 * position, so it is set on the list only after a successful parse. The fragment is retained
 * across configuration changes and keeps its inflated view, so rootView and the arrays carry over,
 * while activity is refreshed on each view creation.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Latest transactions tab: the transaction feed, newest first as the server sends it, one row of
 * date, building, size and price each.
 */
public class TranSearcher extends Fragment {

    /**
     * Refreshed in onViewCreated because a retained fragment can outlive the activity it was first
     * attached to.
     */
    Activity activity;
    /**
     * Inflated once and returned by every onCreateView; onPostExecute finds the loading, no-record
     * and list views through it.
     */
    View rootView;

    /**
     * Parallel arrays filled by InitTask, one slot per feed item; a slot stays null if that item
     * lacks the tag.
     */
    String[] dDate;
    String[] dBuilding;
    String[] dSize;
    String[] dPrice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not destroyed and recreated with its activity, so onCreate runs
        // once, while onCreateView and onViewCreated run again for each new activity.
        setRetainInstance(true);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null)
            rootView = inflater.inflate(R.layout.transearcher, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        // Each view creation starts a fresh download, so the arrays are replaced and the list is
        // rebuilt every time this view is made.
        new InitTask().execute(activity);
    }

    /**
     * Reads the fragment's arrays at call time; it is created only after a successful load, when
     * every array has one slot per item.
     */
    public class TranListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // dDate sets the row count; the other arrays have the same length because they are
            // allocated together from one item count.
            return dDate.length;
        }

        @Override
        public Object getItem(int position) {
            return dBuilding[position];
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since rows carry no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row has all four columns refilled, so no text from an earlier item
            // remains.
            View rowView = convertView;
            if (rowView == null)
                rowView = LayoutInflater.from(activity).inflate(R.layout.transearcheritem, parent, false);
            setText(rowView, R.id.textDate, dDate[position]);
            setText(rowView, R.id.textBuilding, dBuilding[position]);
            setText(rowView, R.id.textSize, dSize[position]);
            setText(rowView, R.id.textPrice, dPrice[position]);
            return rowView;
        }

        /**
         * An item that lacks a tag shows "--" in that column.
         */
        private void setText(View row, int id, String value) {
            ((TextView) row.findViewById(id)).setText(value != null ? value : "--");
        }
    }

    /**
     * Downloads the transaction feed and fills the parallel arrays off the main thread. It
     * returns "OK" or "ERROR".
     */
    private class InitTask extends AsyncTask<Context, Integer, String> {
        /**
         * Runs off the main thread and allocates all four arrays with the item count before
         * filling any slot.
         */
        protected String doInBackground(Context... params) {
            try {
                URL url = new URL("https://app.listings.example/" + getResources().getString(R.string.app_agent_dir) + "/rss/transaction.php?os=android");
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references in the feed are not expanded into their replacement text.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(url.openStream()));
                // Merges adjacent text nodes, so getFirstChild below returns each field's whole
                // text.
                doc.getDocumentElement().normalize();
                // Every "item" element, at any depth, becomes one row in document order.
                NodeList nodeList = doc.getElementsByTagName("item");
                int items = nodeList.getLength();

                dDate = new String[items];
                dBuilding = new String[items];
                dSize = new String[items];
                dPrice = new String[items];
                for (int i = 0; i < items; i++) {
                    NodeList fields = nodeList.item(i).getChildNodes();
                    for (int j = 0; j < fields.getLength(); j++) {
                        Node field = fields.item(j);
                        String name = field.getNodeName();
                        // Whitespace text nodes match no name and are skipped; a matched tag with
                        // no text throws, and the task returns "ERROR".
                        if (name.equalsIgnoreCase("date"))
                            dDate[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("building"))
                            dBuilding[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("size"))
                            dSize[i] = field.getFirstChild().getNodeValue().trim();
                        else if (name.equalsIgnoreCase("price"))
                            dPrice[i] = field.getFirstChild().getNodeValue().trim();
                    }
                }
                return "OK";
            } catch (Exception e) {
                // Any failure ends here, so a network or parse error never escapes the task.
                System.out.println("XML Pasing Excpetion = " + e);
            }
            return "ERROR";
        }

        /**
         * Runs on the main thread, so views can be changed here.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The loading panel is hidden whether or not the load succeeded.
            rootView.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            if (result.equals("ERROR"))
                Dialog.connectionFailed(activity);
            // On "ERROR" the arrays are not read, because || stops before dDate.length. An empty
            // feed also gets the no-record panel, and the list stays hidden.
            if (result.equals("ERROR") || dDate.length == 0) {
                rootView.findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                ListView listView = rootView.findViewById(R.id.listView);
                // A new adapter for each load binds the list to the arrays just filled.
                listView.setAdapter(new TranListAdapter());
                listView.setVisibility(View.VISIBLE);
            }
        }
    }
}
