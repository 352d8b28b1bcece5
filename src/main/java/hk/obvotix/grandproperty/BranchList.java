/*
 * Downloads the branch list as XML on a background task, parses each item element into per-field
 * arrays, copies them into parallel lists and shows them in a ListView whose rows open
 * BranchDetail. Data moves in a fixed order: downloadXML fills the d* arrays and lastCount,
 * appendRecord copies them into the m* lists and releases the arrays, and the adapter reads the m*
 * lists by row position. The fragment is retained and reuses its root view, so the lists and views
 * outlive activity recreation.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BranchList extends Fragment{

	View rootView;
	private LayoutInflater inflater;
	ListView listview; 
	InitTask initTask;

	/**
	 * Parallel lists of every shown record, one per field; index i in each list belongs to the
	 * same branch, and entries are never null because appendRecord substitutes empty strings.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mPhoto = new ArrayList<String>();
	ArrayList<String> mName = new ArrayList<String>();
	ArrayList<String> mCaddress = new ArrayList<String>();
	ArrayList<String> mEaddress = new ArrayList<String>();
	ArrayList<String> mTel = new ArrayList<String>();
	ArrayList<String> mFax = new ArrayList<String>();
	ArrayList<String> mEmail = new ArrayList<String>();
	ArrayList<String> mMap = new ArrayList<String>();
	ArrayList<String> mLat = new ArrayList<String>();
	ArrayList<String> mLng = new ArrayList<String>();
	ArrayList<String> mWhatsapp = new ArrayList<String>();
	/**
	 * recordStart counts records already appended; recordCount is the page size that
	 * getPendingView compares with lastCount; lastCount is the item count of the latest download,
	 * or 0 after a failure or reset.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	int lastCount = 0;

	/**
	 * Staging arrays for one download, sized to lastCount; a slot stays null when its item lacks
	 * that element.
	 */
	private String dRef[];
	private String dPhoto[];
	private String dName[];
	private String dCaddress[];
	private String dEaddress[];
	private String dTel[];
	private String dFax[];
	private String dEmail[];
	private String dMap[];
	private String dLat[];
	private String dLng[];
	private String dWhatsapp[];

	Activity  activity; 
    ImageDownloader imageDownloader = new ImageDownloader();

	public BranchList() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the downloaded lists and rootView across activity
		// recreation.
		setRetainInstance(true);

		activity = this.getActivity();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		if (rootView != null) {
		    return rootView;
		}
		rootView = inflater.inflate(R.layout.branchlist, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);

	    imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		listview = rootView.findViewById(R.id.listView);
		// onCreate does not run again for the retained instance, so take the current activity here.
		activity = getActivity();

		initTask = new InitTask();
		initTask.execute(activity);
	}

	@Override
	public void onDestroy() {
		// The adapter is detached from the list and the task is cancelled, so AsyncTask calls
		// onCancelled instead of applying a result to a destroyed fragment.
		if (listview != null){
			listview.setAdapter(null);
		}
		initTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Runs downloadXML off the main thread and returns "COMPLETE" or "XMLERROR"; onPostExecute
	 * then builds the list on the main thread.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>{

		@Override
		protected String doInBackground(Context... params) {
			// The inflater is set before any row is built, because getView uses it.
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (!downloadXML()){
				return "XMLERROR";
			}
			return "COMPLETE";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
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

			// On failure the connection dialog is shown, and because downloadXML leaves lastCount
			// at 0 in that case, the no-record layout follows.
			if (result.equals("XMLERROR")){
				Dialog.connectionFailed(activity);
			}

			rootView.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			if (lastCount == 0) {
				rootView.findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				listview.setVisibility(View.VISIBLE);
				// The wrapped adapter holds row indexes; for example 3 items give [0, 1, 2].
				// getView reads the m* lists by position, not by the item value.
				ArrayList<Integer> initArray = new ArrayList<Integer>();
				if (lastCount > 0) {
					// appendRecord has to run before the adapter is set, because getView reads the
					// m* lists as soon as rows are drawn.
					appendRecord();
					for (int i=0; i<lastCount; i++) {
						initArray.add(i);
					}
				}
				listview.setAdapter(new ListAdapter(initArray));

				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {

						// Positions past the loaded records belong to the pending row, which has
						// no branch data.
						if (position < mRef.size()) {

							Intent intent = new Intent(activity, BranchDetail.class);
							Bundle extras = new Bundle();
							// These keys must match the ones BranchDetail reads from its extras.
							extras.putString("ref", mRef.get(position));
							extras.putString("name", mName.get(position));
							extras.putString("caddress", mCaddress.get(position));
							extras.putString("eaddress", mEaddress.get(position));
							extras.putString("tel", mTel.get(position));
							extras.putString("fax", mFax.get(position));
							extras.putString("email", mEmail.get(position));
							extras.putString("map", mMap.get(position));
							extras.putString("latitude", mLat.get(position));
							extras.putString("longitude", mLng.get(position));
							extras.putString("whatsapp", mWhatsapp.get(position));
							intent.putExtras(extras); 

							startActivity(intent);
						}

					}
				});

			}

		}

	}


	/**
	 * Fetches branch.php under the agent directory taken from resources, with device info as the
	 * query, and parses it with DOM. Each item element becomes one index in the d* arrays; its
	 * child elements are matched by name ignoring case, and text or other nodes match no name and
	 * are skipped. Returns true only if parsing finishes; any exception, including an element with
	 * no child whose getFirstChild is null, resets lastCount to 0 and returns false.
	 */
	public boolean downloadXML(){

		boolean retVal = false;
		// A thrown exception leaves the count at zero instead of a stale value.
		lastCount = 0; 
		try {
			URL url = new URL("https://app.property.hk/"+ getResources().getString(R.string.app_agent_dir) +"/rss/branch.php?" + Utils.getDeviceInfoUrl(activity));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    Document doc;
		    // try-with-resources closes the network stream once parsing has read it, even if
		    // parsing throws.
		    try (InputStream in = url.openStream()) {
		        doc = builder.parse(new InputSource(in));
		    }
		    // normalize merges adjacent text nodes, so getFirstChild returns an element's whole
		    // text.
		    doc.getDocumentElement().normalize();

			NodeList nodelist_item = doc.getElementsByTagName("item");
			// The arrays are sized to the item count; for example 5 items give five slots per
			// field, indexes 0 to 4.
			lastCount = nodelist_item.getLength();

			dRef = new String[lastCount];
			dPhoto = new String[lastCount];
			dName = new String[lastCount];
			dCaddress = new String[lastCount];
			dEaddress = new String[lastCount];
			dTel = new String[lastCount];
			dFax = new String[lastCount];
			dEmail = new String[lastCount];
			dMap = new String[lastCount];
			dLat = new String[lastCount];
			dLng = new String[lastCount];
			dWhatsapp = new String[lastCount];

			for(int i=0; i< lastCount; i++){
				NodeList nodes = nodelist_item.item(i).getChildNodes();
				for(int j=0; j<nodes.getLength(); j++){
					Node node = nodes.item(j);
					String node_name = node.getNodeName();

					if (node_name.equalsIgnoreCase("ref")) {
						// Values are trimmed, so whitespace around the text in the XML is not
						// shown.
						dRef[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("photo")) {
						dPhoto[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("name")) {
						dName[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("caddress")) {
						dCaddress[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("eaddress")) {
						dEaddress[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("tel")) {
						dTel[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("fax")) {
						dFax[i] = node.getFirstChild().getNodeValue().trim();
					} else if (node_name.equalsIgnoreCase("email")) {
						dEmail[i] = node.getFirstChild().getNodeValue().trim();
					}  else if (node_name.equalsIgnoreCase("map")) {
						dMap[i] = node.getFirstChild().getNodeValue().trim();
					}  else if (node_name.equalsIgnoreCase("latitude")) {
						dLat[i] = node.getFirstChild().getNodeValue().trim();
					}  else if (node_name.equalsIgnoreCase("longitude")) {
						dLng[i] = node.getFirstChild().getNodeValue().trim();
					}  else if (node_name.equalsIgnoreCase("whatsapp")) {
						dWhatsapp[i] = node.getFirstChild().getNodeValue().trim();
					}

				}

			}

			retVal = true;

		} catch (Exception e) {System.out.println("XML Pasing Excpetion = " + e); lastCount = 0;}  


		return retVal;
	}

	// Show more record
	public void appendRecord() {

		// Copies each staged record into the m* lists and replaces a missing field with "", so
		// later length() and equals() calls always receive a string.
		for (int i=0; i < lastCount; i++){
			String tempStr = dRef[i];
			if (tempStr != null) {
				mRef.add(tempStr);
			} else {
				mRef.add("");
			}
			
			tempStr = dName[i];
			if (tempStr != null) {
				mName.add(tempStr);
			} else {
				mName.add("");
			}
			
			tempStr = dPhoto[i];
			if (tempStr != null) {
				mPhoto.add(tempStr);
			} else {
				mPhoto.add("");
			}

			tempStr = dCaddress[i];
			if (tempStr != null) {
				mCaddress.add(tempStr);
			} else {
				mCaddress.add("");
			}

			tempStr = dEaddress[i];
			if (tempStr != null) {
				mEaddress.add(tempStr);
			} else {
				mEaddress.add("");
			}

			tempStr = dTel[i];
			if (tempStr != null) {
				mTel.add(tempStr);
			} else {
				mTel.add("");
			}

			tempStr = dFax[i];
			if (tempStr != null) {
				mFax.add(tempStr);
			} else {
				mFax.add("");
			}

			tempStr = dEmail[i];
			if (tempStr != null) {
				mEmail.add(tempStr);
			} else {
				mEmail.add("");
			}

			tempStr = dMap[i];
			if (tempStr != null) {
				mMap.add(tempStr);
			} else {
				mMap.add("");
			}

			tempStr = dLat[i];
			if (tempStr != null) {
				mLat.add(tempStr);
			} else {
				mLat.add("");
			}

			tempStr = dLng[i];
			if (tempStr != null) {
				mLng.add(tempStr);
			} else {
				mLng.add("");
			}

			tempStr = dWhatsapp[i];
			if (tempStr != null) {
				mWhatsapp.add(tempStr);
			} else {
				mWhatsapp.add("");
			}

		}  

		// recordStart advances by the copied count, for example from 0 to 20 after a first page of
		// 20, and the staging arrays are released once copied.
		recordStart = recordStart + lastCount;
		dRef = null;
		dPhoto = null;
		dName = null;
		dCaddress = null;
		dEaddress = null;
		dTel = null;
		dFax = null;
		dEmail = null;
		dMap = null;
		dLat = null;
		dLng = null;
		dWhatsapp = null;

	}


	/**
	 * Wraps an ArrayAdapter of row indexes in EndlessAdapter; positions below the wrapped count
	 * are branch rows built here, and the rest come from the parent class using getPendingView's
	 * row.
	 */
	class ListAdapter extends EndlessAdapter {

		ListAdapter(ArrayList<Integer> list) {

			super(new ArrayAdapter<Integer>(activity, R.layout.branchlistitem, R.id.textName, list));

		}

		@Override
		protected View getPendingView(ViewGroup parent) {

			// The pending row reuses the item layout with the branch content hidden; its loading
			// indicator shows only when the last download returned exactly recordCount items,
			// meaning a full page.
			View row = getLayoutInflater().inflate(R.layout.branchlistitem, null);

			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);

			if (lastCount == recordCount){
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}

			return (row);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (position < getWrappedAdapter().getCount()){

				ViewHolder holder;
				if (convertView == null) {
					// New rows use the inflater set in doInBackground and keep their child views
					// in a ViewHolder tag, so recycled rows skip the findViewById lookups.
					convertView = inflater.inflate(R.layout.branchlistitem, null);
					holder = new ViewHolder();
					holder.imagePhoto = convertView.findViewById(R.id.imagePhoto);
					holder.textName = convertView.findViewById(R.id.textName);
					holder.textTel = convertView.findViewById(R.id.textTel);
					holder.textFax = convertView.findViewById(R.id.textFax);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

                holder.textName.setText(mName.get(position));

                // The Tel label is always added, but the Fax label only when a fax number exists,
                // so an empty fax leaves that line blank.
                String displayText = activity.getResources().getText(R.string.Tel__CO) + mTel.get(position);
                holder.textTel.setText(displayText);

                displayText = mFax.get(position);
                if (displayText.length() > 0){
                    displayText = activity.getResources().getText(R.string.Fax__CO) + displayText;
                }
                holder.textFax.setText(displayText);


				// Rows without a photo URL get the placeholder, which also replaces any image left
				// on a recycled row.
				if (!mPhoto.get(position).equals("")){
					imageDownloader.download(mPhoto.get(position), holder.imagePhoto);
				} else {
					holder.imagePhoto.setImageResource(R.drawable.placeholder);
				}

				return (convertView);

			}

			return super.getView(position, convertView, parent);

		}

		@Override
		protected boolean cacheInBackground() {
			// No further page is fetched here: lastCount is reset to 0 and false is returned, so a
			// following appendCachedData adds nothing.
			lastCount = 0;
			return (false);
		}

		@Override
		protected void appendCachedData() {
			// When records are staged, they are copied and their indexes continue the wrapped
			// list; for example 20 rows plus 5 new give indexes 20 to 24.
			if (lastCount > 0) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> adapter = (ArrayAdapter<Integer>) getWrappedAdapter();
				appendRecord();
				int listSize = adapter.getCount();
				for (int count = 0; count < lastCount; count++) {
					adapter.add(listSize + count);
				}
			}
		}

	}

	public static class ViewHolder {
		ImageView imagePhoto;
		TextView textName;
        TextView textTel;
        TextView textFax;
	}

}
