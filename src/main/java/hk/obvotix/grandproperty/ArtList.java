/*
 * Shows the articles for one author code as a paged list of title and date rows; tapping a row
 * opens WebViewer with that article's title and link. InitTask downloads the first page off the
 * main thread, then copies it into the row lists with appendRecord and installs ListAdapter. Later
 * pages come through the adapter's cacheInBackground and appendCachedData. The d arrays hold one
 * parsed page between download and append. lastCount and recordStart tie each page to the next, so
 * downloadXML and appendRecord must alternate.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ArtList extends AppCompatActivity {

    private Activity activity;

    ListView lv;

    /**
     * One page of parsed fields, indexed by the position of each result element. They are replaced
     * on every download and set to null after appendRecord.
     */
    private String[]    dPid;
    private String[]    dAuthor_code;
    private String[]    dWritedate;
    private String[]    dTitle;
    private String[]    dLink;

    /**
     * Parallel lists holding every row loaded so far. Index n in each list is list position n.
     */
    ArrayList<String>   mPid                        = new ArrayList<String>();
    ArrayList<String>   mAuthor_code                = new ArrayList<String>();
    ArrayList<String>   mWritedate            = new ArrayList<String>();
    ArrayList<String>   mTitle             = new ArrayList<String>();
    ArrayList<String>   mLink                 = new ArrayList<String>();

    /**
     * Stays null when the intent has no extras, and concatenation then puts "null" into the URL.
     */
    private String      searchInfoAuthor_code;

    private LayoutInflater inflater;

    /**
     * Offset sent as start for the next download. appendRecord advances it by each page size, so
     * after two full pages it is 40.
     */
    int             recordStart                     = 0;
    final int       recordCount                     = 20;           // number of record to download per time
    /**
     * Reset to 0 at the start of each download and left at 0 on failure. getPendingView and the
     * row-count checks also read it.
     */
    int             lastCount                       = 0;            // real number of record downloaded

    InitTask        initTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.artlist);

        lv = findViewById(android.R.id.list);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            searchInfoAuthor_code = extras.getString("author_code", "");
        }

        activity = this;
        // execute returns the task itself; it is kept so onDestroy can cancel it.
        initTask = (InitTask) (new InitTask().execute(this));
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter and cancelling the first download keeps it from touching this
        // activity afterwards. A cancelled AsyncTask gets onCancelled instead of onPostExecute.
        lv.setAdapter(null);
        initTask.cancel(true);
        super.onDestroy();
    }

    protected class InitTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Context... contexts) {

            // The inflater is set here, so getView depends on this task having run first.
            inflater = (LayoutInflater) contexts[0].getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            // The status string is the only thing passed to onPostExecute; the rows stay in the d
            // arrays.
            if (downloadXML(recordStart, recordCount))
                return "COMPLETE";
            else
                return "XMLERROR";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // After a failure lastCount is 0, so the no-record layout is shown as well as the
            // dialog.
            if (result.equals("XMLERROR"))
                Dialog.connectionFailed(activity);

            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            // Open No Record layout if download no row
            if (lastCount == 0)
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            else {

                lv.setVisibility(View.VISIBLE);

                // Items are just positions 0 to lastCount-1, for example 0 to 19 for a full page.
                // getView takes the text from the row lists by position.
                ArrayList<Integer> ints = new ArrayList<Integer>();

                if (lastCount > 0) {
                    // Must run before the adapter is built so the row lists already hold the first
                    // page.
                    appendRecord();
                    for (int i = 0; i < lastCount; i++)
                        ints.add(i);
                }
                lv.setAdapter(new ListAdapter(ints));

                // Set up OnItemClickListener action to jump to web viewer
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The extra loading row at the end has position mPid.size(), which this
                        // check skips.
                        if (position < mPid.size()) {
                            Intent intent = new Intent(ArtList.this, WebViewer.class);
                            Bundle extras = new Bundle();
                            extras.putString("title", mTitle.get(position));
                            extras.putString("link", mLink.get(position));
                            extras.putInt("pagewidth", 570);
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    }
                });
            }

        }

    }

    //******************************** XML Functions **********************************************************
    public boolean downloadXML(int start, int count) {

        boolean ret = false;
        // Any exception leaves lastCount at 0, which callers read as "no rows".
        lastCount = 0;

        try {
            // Example: start 20 and count 20 ask for the rows after the first twenty.
            String url = "https://app.listings.example/agent/rss/article_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&author_code=" + searchInfoAuthor_code + "&start=" + start + "&count=" + count;

            URL sourceUrl = new URL(url);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Refuse DOCTYPE declarations and entity expansion from the downloaded XML
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException pce) {
                // feature not supported by this parser
            }
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document xmldoc;
            // The stream is closed even if parsing throws.
            try (InputStream in = sourceUrl.openStream()) {
                xmldoc = db.parse(new InputSource(in));
            }
            // Merges adjacent text nodes so getFirstChild below returns each field's full text.
            xmldoc.getDocumentElement().normalize();
            NodeList nodeList = xmldoc.getElementsByTagName("result");
            int len = nodeList.getLength();
            // Set before the fields are read; if a later step throws, the catch below puts it back
            // to 0.
            lastCount = len;

            dPid = new String[len];
            dAuthor_code = new String[len];
            dWritedate = new String[len];
            dTitle = new String[len];
            dLink = new String[len];

            for (int i = 0; i < len; i++) {

                NodeList nodeArticleList = nodeList.item(i).getChildNodes();

                for (int j = 0; j < nodeArticleList.getLength(); j++) {
                    Node articleNode = nodeArticleList.item(j);
                    String name = articleNode.getNodeName();

                    if (name.equalsIgnoreCase("pid"))
                        dPid[i] = articleNode.getFirstChild().getNodeValue().trim();
                    else if (name.equalsIgnoreCase("author_code"))
                        dAuthor_code[i] = articleNode.getFirstChild().getNodeValue().trim();
                    else if (name.equalsIgnoreCase("writedate"))
                        dWritedate[i] = articleNode.getFirstChild().getNodeValue().trim();
                    else if (name.equalsIgnoreCase("title"))
                        dTitle[i] = articleNode.getFirstChild().getNodeValue().trim();
                    else if (name.equalsIgnoreCase("link"))
                        dLink[i] = articleNode.getFirstChild().getNodeValue().trim();
                }

            }

            ret = true;

        } catch (Exception e) {

            System.out.println("XML Pasing Excpetion = " + e);
            lastCount = 0;
        }

        return ret;
    }

    /**
     * Moves the current page into the row lists. Null fields become "" for pid and date and "--"
     * for the others. With lastCount 0 nothing is added.
     */
    public void appendRecord() {

        for (int i = 0; i < lastCount; i++) {

            String pid = dPid[i];
            if (pid != null)
                mPid.add(pid);
            else
                mPid.add("");

            String author_code = dAuthor_code[i];
            if (author_code != null)
                mAuthor_code.add(author_code);
            else
                mAuthor_code.add("--");

            String writedate = dWritedate[i];
            if (writedate != null)
                mWritedate.add(writedate);
            else
                mWritedate.add("");

            String title = dTitle[i];
            if (title != null)
                mTitle.add(title);
            else
                mTitle.add("--");

            String link = dLink[i];
            if (link != null)
                mLink.add(link);
            else
                mLink.add("--");
        }

        // Example: a first page of 20 rows moves the next request to start 20.
        recordStart += lastCount;

        // Releases the page until the next download fills the arrays again.
        dPid = null;
        dAuthor_code = null;
        dWritedate = null;
        dTitle = null;
        dLink = null;
    }


    //****** List View ListAdapter **************************************************************************
    class ListAdapter extends EndlessAdapter {

        /**
         * Wraps an ArrayAdapter of position numbers; its count, and not the row lists, decides how
         * many real rows exist.
         */
        ListAdapter(ArrayList<Integer> ints) {
            super(new ArrayAdapter<Integer>(ArtList.this, R.layout.artlistitem, R.id.textTitle, ints));
        }

        /**
         * Builds the extra row shown at the end of the list. The loading indicator shows only when
         * the last page was full, for example 20 of 20, since more may exist. A page of 13 leaves
         * the row blank.
         */
        @Override
        protected View getPendingView(ViewGroup parent) {

            View row = getLayoutInflater().inflate(R.layout.artlistitem, parent, false);

            row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

            if (lastCount == recordCount)
                row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            return (row);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions inside the wrapped adapter are real articles; anything past them goes to
            // the pending row from super.
            if (position < getWrappedAdapter().getCount()) {

                View row = convertView;
                ViewHolder viewHolder = null;

                if (row == null) {
                    // Uses the inflater that InitTask set in doInBackground.
                    row = inflater.inflate(R.layout.artlistitem, parent, false);
                    viewHolder = new ViewHolder();

                    viewHolder.textWritedate = row.findViewById(R.id.textWritedate);
                    viewHolder.textTitle = row.findViewById(R.id.textTitle);

                    row.setTag(viewHolder);
                } else
                    viewHolder = (ViewHolder) row.getTag();

                viewHolder.textWritedate.setText(mWritedate.get(position));
                viewHolder.textTitle.setText(mTitle.get(position));

                return row;
            } else
                return (super.getView(position, convertView, parent));

        }

        /**
         * Downloads the next page from recordStart. The result is false when the page is empty or
         * the download failed.
         */
        @Override
        protected boolean cacheInBackground() {
            downloadXML(recordStart, recordCount);
            return (lastCount > 0);
        }

        @Override
        protected void appendCachedData() {

            // A failed or empty page adds nothing, leaving the row lists and the adapter the same
            // size.
            if (lastCount > 0) {

                ArrayAdapter<Integer> adapter = (ArrayAdapter<Integer>) getWrappedAdapter();

                appendRecord();

                // The adapter count equals the row lists' size before this page, so the new
                // positions match the entries appendRecord just added. For example, with 20 rows
                // and a page of 20 it adds 20 to 39.
                int start = adapter.getCount();

                for (int i = 0; i < lastCount; i++)
                    adapter.add(start + i);

            }
        }
    }

    /**
     * Keeps a row's two text views on its tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView textWritedate;
        TextView textTitle;
    }

}
