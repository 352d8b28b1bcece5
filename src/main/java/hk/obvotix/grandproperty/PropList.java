/*
 * Shows a paged list of property listings read from a remote XML search feed, filtered by criteria
 * passed in the launching intent. onCreate reads the criteria and starts InitTask, which builds
 * queryString, downloads the first page into the d* arrays and then, on the UI thread, copies them
 * into the m* lists with appendRecord and installs ListAdapter. Later pages run through
 * ListAdapter.cacheInBackground and appendCachedData with the same downloadXML and appendRecord
 * pair, and recordStart is the shared offset. Because downloadXML overwrites the d* arrays and
 * lastCount, each download must be copied by appendRecord before the next one starts. Changing the
 * lstype segment or the sort order calls reloadActivity, which clears this state and starts a
 * fresh InitTask.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropList extends ABActivity implements RadioGroup.OnCheckedChangeListener {	
	/**
	 * The task loading the first page; reloadActivity replaces it and onDestroy cancels it.
	 */
	private InitTask initTask;
	View viewLoading, viewNoRecord;
	/**
	 * One page of raw values from downloadXML, indexed by the result's place in the page; an entry
	 * stays null when its element is absent, and appendRecord sets the arrays to null after
	 * copying them.
	 */
	private String[] dRef, dThumbnail, dAddress, dGross, dSaleable, dPrice, dFloor, dRent, dUpdate, dStockno, dCestate, dGreenform, dHosprice;
	/**
	 * Rows loaded so far as display strings, indexed by list position. appendRecord adds one entry
	 * per row to each list it fills, and getView and the item click read them by the same
	 * position, so those lists must keep equal lengths.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRent = new ArrayList<String>();
	ArrayList<String> mUpdate = new ArrayList<String>();
	ArrayList<String> mStockno = new ArrayList<String>();
	ArrayList<String> mCestate = new ArrayList<String>();
	ArrayList<String> mShowarea = new ArrayList<String>();
	ArrayList<String> mGreenform = new ArrayList<String>();
	ArrayList<String> mHosprice = new ArrayList<String>();
	/**
	 * Offset sent as start for the next page. appendRecord advances it by lastCount and
	 * reloadActivity sets it back to 0, so pages of 20 are fetched at 0, 20, 40 and so on.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	/**
	 * Number of result elements in the latest download, or 0 after a failure. It picks the empty
	 * view in onPostExecute, bounds the appendRecord loop and decides whether cacheInBackground
	 * reports more data.
	 */
	int lastCount = 0;
	ListView proplistview;
	private LayoutInflater inflater=null;
	private Activity activity;
	private String queryString;
	
	/**
	 * After onCreate the string criteria are empty rather than null when absent, and the int
	 * criteria are -1 when the extras lack them.
	 */
	int searchInfoDistrict;
	int searchInfoLstype;
	String searchInfoBuilding;
	String searchInfoGross1;
	String searchInfoGross2;
	String searchInfoPrice1;
	String searchInfoPrice2;
	String searchInfoRent1;
	String searchInfoRent2;
	int searchInfoOrder;
	String[] sortItems;    
	
	SegmentedRadioGroup segmentLstype;
	
	private final ImageDownloader imageDownloader = new ImageDownloader();
		
	/**
	 * amountFormat drops decimals, so 12000.6 becomes "$12,001"; amount3dFormat keeps up to three,
	 * so 650.5 becomes "$650.5" and 1234.5678 becomes "$1,234.568".
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.###");
	
	/**
	 * Stays false while onCreate checks the initial segment, so onCheckedChanged ignores that
	 * programmatic check and only the final InitTask loads data.
	 */
	private boolean isReload = false;
	private int isGfChecked;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.proplist);
		
		proplistview = findViewById(R.id.listView);		
		
		viewLoading = findViewById(R.id.layoutLoading);
		viewNoRecord = findViewById(R.id.layoutNoRecord);
		
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		// Get search criteria from intent
		Bundle bundle = this.getIntent().getExtras();
		// Without extras the int criteria keep their default of 0, not -1, so district 0 and
		// lstype 0 go into the query.
		if(bundle != null) {
			searchInfoDistrict = bundle.getInt("district", -1);
			searchInfoLstype = bundle.getInt("lstype", -1);
			searchInfoBuilding = bundle.getString("building", "");
			searchInfoGross1 = bundle.getString("gross1");
			searchInfoGross2 = bundle.getString("gross2");
			searchInfoPrice1 = bundle.getString("price1");
			searchInfoPrice2 = bundle.getString("price2");
			searchInfoRent1 = bundle.getString("rent1");
			searchInfoRent2 = bundle.getString("rent2");			
			searchInfoOrder = bundle.getInt("sort", -1);
		}

		// Initial controls
		if(searchInfoBuilding == null) searchInfoBuilding = "";
		// The listener is attached before check() is called, so the check does reach
		// onCheckedChanged, which returns early because isReload is still false.
		segmentLstype = findViewById(R.id.segmentLstype);
		segmentLstype.setOnCheckedChangeListener(this);	
		// An lstype of -1 or any value other than 0, 1 or 2 leaves no segment checked.
		if(searchInfoLstype == 0) segmentLstype.check(R.id.btnAll);
		else if(searchInfoLstype == 1) segmentLstype.check(R.id.btnS);
		else if(searchInfoLstype == 2) segmentLstype.check(R.id.btnL);		
		
		// createQueryString calls length() on these strings, so they must not be null; an empty
		// string means the criterion is not sent.
		if(searchInfoGross1 == null) searchInfoGross1 = "";
		if(searchInfoGross2 == null) searchInfoGross2 = "";
		if(searchInfoPrice1 == null) searchInfoPrice1 = "";
		if(searchInfoPrice2 == null) searchInfoPrice2 = "";
		if(searchInfoRent1 == null) searchInfoRent1 = "";
		if(searchInfoRent2 == null) searchInfoRent2 = "";
		
		sortItems = getResources().getStringArray(R.array.listing_sort_list);
		
		// Set only after the initial segment check, so every later user change of the segment
		// triggers a reload.
		isReload = true;
		
		// Kept for downloadXML, which passes it to the device info helper, and for the error
		// dialog.
		activity = PropList.this;
		initTask = new InitTask();
		initTask.execute(PropList.this);
	
	}
	
	/**
	 * Restarts the search from the first page. The lists and recordStart are reset before the new
	 * task runs, and the old adapter is taken off the list so that a page it is still loading is
	 * dropped, so no rows from the old criteria remain.
	 */
	private void reloadActivity() {
		viewLoading.setVisibility(View.VISIBLE);
		viewNoRecord.setVisibility(View.GONE);
		findViewById(R.id.layoutList).setVisibility(View.GONE);
		
		mRef.clear();
		mThumbnail.clear();
		mAddress.clear();
		mGross.clear();
		mSaleable.clear();
		mPrice.clear();
		mFloor.clear();
		mRent.clear();
		mUpdate.clear();
		mStockno.clear();
		mCestate.clear();
		mShowarea.clear();
		mGreenform.clear();
		mHosprice.clear();
		recordStart = 0;
		proplistview.setAdapter(null);
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old task does
		// not install its own adapter over the new one.
		initTask.cancel(true);
		
		// Inittask will reload the list again
		initTask = new InitTask();
		initTask.execute(PropList.this);
	}
	
	/**
	 * Maps the segment button to lstype 0, 1 or 2 and restarts the search; an unknown id maps to
	 * 0.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Switch Property Type
    	if(group == segmentLstype) {
    		if(isReload == false) {
    			return;
    		}
    		
    		int checkedLstype = 0;
    		if(checkedId == R.id.btnAll) {
    			checkedLstype = 0;
    		}
    		else if(checkedId == R.id.btnS) {
    			checkedLstype = 1;    			
    		}
    		else if(checkedId == R.id.btnL) {
    			checkedLstype = 2;    			
    		}
    		searchInfoLstype = checkedLstype;
    		
    		reloadActivity();
    	}   	
    }
	
	/**
	 * Rebuilds queryString from scratch, each parameter starting with "&" because downloadXML
	 * appends it after its own fixed parameters. For example district 1, lstype 1, price1 "500"
	 * and sort 2 give "&district=NYL&price1=0.001&price1=5.0&sort=price&desc=1".
	 */
	public void createQueryString() {
		queryString = "";
		
		// A district outside 0 to 4 adds nothing.
		if(searchInfoDistrict != -1) {
			switch(searchInfoDistrict) {
				case 0: queryString += "&district=ALL"; break;
				case 1: queryString += "&district=NYL"; break;
				case 2: queryString += "&district=NTM"; break;
				case 3: queryString += "&district=NTS"; break;
				case 4: queryString += "&district=OTH"; break;
			}
		}
		
		
    	// All = 0, S = 1, L = 2
    	if(searchInfoLstype == 1) {
    		// Lstype 0 adds no parameter here, while 1 and 2 add a lower bound on price or rent.
    		queryString += "&price1=0.001";
    	} 
    	else if(searchInfoLstype == 2) {
    		queryString += "&rent1=1";
    	}
		
		// Free-text criteria are URL-encoded as UTF-8, so a space becomes "+".
		if(searchInfoBuilding.length() > 0) {
			try {
				String encodedBuilding = URLEncoder.encode(searchInfoBuilding, "UTF-8"); 
				queryString += "&bldg=" + encodedBuilding;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if(searchInfoGross1.length() > 0) {
			try {
				String encodedGross1 = URLEncoder.encode(searchInfoGross1, "UTF-8"); 
				queryString += "&area1=" + encodedGross1;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if(searchInfoGross2.length() > 0) {
			try {
				String encodedGross2 = URLEncoder.encode(searchInfoGross2, "UTF-8"); 
				queryString += "&area2=" + encodedGross2;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if(searchInfoPrice1.length() > 0) {
			// Prices are divided by 100 and sent as a float, so "1200" is sent as "&price1=12.0";
			// rents below are sent as entered, only encoded.
			float priceValue = Float.valueOf(searchInfoPrice1) / 100;
			queryString += "&price1=" + priceValue;
		}
		if(searchInfoPrice2.length() > 0) {
			float priceValue = Float.valueOf(searchInfoPrice2) / 100;
			queryString += "&price2=" + priceValue;
		}
		
		if(searchInfoRent1.length() > 0) {
			try {
				String encodedRent1 = URLEncoder.encode(searchInfoRent1, "UTF-8"); 
				queryString += "&rent1=" + encodedRent1;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(searchInfoRent2.length() > 0) {
			try {
				String encodedRent2 = URLEncoder.encode(searchInfoRent2, "UTF-8"); 
				queryString += "&rent2=" + encodedRent2;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// The value is the index chosen in selectSort; 0 and -1 add no sort. Ascending price or
		// rent also adds the matching lower bound unless the user already gave price1 or rent1.
		if(searchInfoOrder > 0) {
			switch(searchInfoOrder) {
				case 1: if(searchInfoPrice1.length() <= 0) queryString += "&price1=0.001";
					queryString += "&sort=price&desc=0"; break;
				case 2: queryString += "&sort=price&desc=1"; break;
				case 3: if(searchInfoRent1.length() <= 0) queryString += "&rent1=1";
					queryString += "&sort=rent&desc=0"; break;
				case 4: queryString += "&sort=rent&desc=1"; break;
			}
		}
		
	}
	
	@Override
    public void onDestroy() { 
		if(proplistview != null) {
			proplistview.setAdapter(null);			
		}
		initTask.cancel(true);	    	
		super.onDestroy();
    }
	
	/**
	 * Loads the first page off the UI thread and returns "COMPLETE" or "XMLERROR" for
	 * onPostExecute.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {
			
			// The inflater is stored in a field and is used later by ListAdapter.getView.
			inflater = (LayoutInflater)PropList.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			createQueryString();
			// A failed download returns "XMLERROR" with lastCount already reset to 0 by
			// downloadXML.
			if(downloadXML(recordStart, recordCount) == false) {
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
	    protected void onCancelled ()
	    {
	        super.onCancelled();
	    }
	        
	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	
	    	// After the error dialog the code falls through, and because lastCount is 0 the
	    	// no-record view is shown.
	    	if(result.equals("XMLERROR")) {
	    		Dialog.connectionFailed(activity);	
	    	}	    	
	    	
	    	viewLoading.setVisibility(View.GONE);
	    	viewNoRecord = findViewById(R.id.layoutNoRecord);
	    	View viewList = findViewById(R.id.layoutList);
	    	
	    	// An empty or failed page shows the no-record view and installs no adapter, so there
	    	// is no endless loading.
	    	if(lastCount == 0) {
	    		viewNoRecord.setVisibility(View.VISIBLE);
	    		viewList.setVisibility(View.GONE);
	    	}
	    	else {
	    		viewNoRecord.setVisibility(View.GONE);
	    		viewList.setVisibility(View.VISIBLE);
	    	
				// The wrapped adapter holds the indexes 0 to lastCount-1 as its items; getView
				// reads the m* lists by position and does not use these values.
				ArrayList<Integer> rowIndexes = new ArrayList<Integer>();
			
				if(lastCount > 0) {
					// appendRecord runs before the adapter is built, copying the page and moving
					// recordStart to lastCount for the next fetch.
					appendRecord();
					for(int i=0; i<lastCount; i++) {
						rowIndexes.add(i);
					}
				}
				
				ListAdapter adapter = new ListAdapter(rowIndexes);
				proplistview.setAdapter(adapter);
				proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The pending row sits after the loaded rows, so a position at or past
						// mRef's size is ignored.
						if(position < mRef.size()) {
							Intent intent = new Intent(PropList.this, PropDetail.class);
							Bundle bundle = new Bundle();
							bundle.putString("ref", mRef.get(position));
							bundle.putString("cestate", mCestate.get(position));
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
	    }
	}
	
	/**
	 * Wraps an ArrayAdapter of row indexes so that the endless base class can fetch and append
	 * further pages.
	 */
	class ListAdapter extends EndlessAdapter {
		
		ListAdapter(ArrayList<Integer> items) {
			// The item layout and text id only satisfy ArrayAdapter; getView builds its own rows
			// for positions inside the wrapped data.
			super(new ArrayAdapter<Integer>(PropList.this, R.layout.proplistitem, R.id.textAddress, items));
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.proplistitem, parent, false);
			
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			if(lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			return(row);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Positions past the wrapped data, and any exception while binding a row, fall
				// through to the base class's view.
				if (position < getWrappedAdapter().getCount()) {
					View vi=convertView;
					ViewHolder holder;
					
					// A new row is inflated once and its child views are cached in a ViewHolder in
					// the tag; a recycled row reuses that holder.
					if(convertView==null) {
						vi = inflater.inflate(R.layout.proplistitem, parent, false);
				        holder=new ViewHolder();
				        
				        holder.imageThumbnail = vi.findViewById(R.id.imageThumbnail);
				        holder.textAddress = vi.findViewById(R.id.textAddress);
				        holder.textGross = vi.findViewById(R.id.textGross);
				        holder.textSaleable = vi.findViewById(R.id.textSaleable);
				        holder.textPrice = vi.findViewById(R.id.textPrice);
				        holder.textFloor = vi.findViewById(R.id.textFloor);
				        holder.textRent = vi.findViewById(R.id.textRent);
				        holder.textUpdate = vi.findViewById(R.id.textUpdate);
				        holder.textStockno = vi.findViewById(R.id.textStockno);
				        holder.tableRowArea = vi.findViewById(R.id.tableRowArea);
				        vi.setTag(holder);
					}
					else {
						holder = (ViewHolder)vi.getTag();
					}
					
					holder.textAddress.setText(mAddress.get(position));
					holder.textGross.setText(mGross.get(position));
					holder.textSaleable.setText(mSaleable.get(position));
					holder.textPrice.setText(mPrice.get(position));
					holder.textRent.setText(mRent.get(position));
					holder.textUpdate.setText(mUpdate.get(position));
					holder.textStockno.setText(mStockno.get(position));
					holder.textFloor.setText(mFloor.get(position));
					
					// An empty thumbnail URL shows the placeholder image; otherwise the URL is
					// handed to imageDownloader for this view.
					if(!mThumbnail.get(position).equals("")) {
						imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
					}
					else {
						holder.imageThumbnail.setImageResource(R.drawable.placeholder);
					}	
					
					holder.imageThumbnail.setVisibility(View.VISIBLE);				
					
					return vi;
				}
			}
			catch(Exception e) {
				System.out.println("error " + e);  
			}
			
			return super.getView(position, convertView, parent);
		}
		
		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);
			return lastCount > 0;
		}
		
		@Override
		protected void appendCachedData() {
			// An adapter that is no longer the list's, after a reload, drops its page.
			if (lastCount > 0 && proplistview.getAdapter() == this) {
				
				@SuppressWarnings("unchecked")
				ArrayAdapter<Integer> adapter = (ArrayAdapter<Integer>)getWrappedAdapter();
				
				appendRecord();
				// New indexes continue from the current count, so with 20 rows loaded a page of 7
				// adds 20 to 26.
				int oldCount = adapter.getCount();
				for(int i=0; i<lastCount; i++) {
					adapter.add(oldCount+i);
				}				
			}
		}
	}
	
	/**
	 * Builds the feed URL, parses the response and fills the d* arrays and lastCount; returns true
	 * only when parsing completes without an exception.
	 */
	public boolean downloadXML(int start, int count) {
		boolean isSuccess = false;
		
		// Reset first, and again on an exception, so that a failure anywhere below leaves
		// lastCount at 0 rather than at the previous or the half-parsed page's size.
		lastCount = 0;
		
		try {
			// queryString comes last, before the paging values, so the tail of the URL reads like
			// "&start=20&count=20".
			String url = "https://app.listing-service.example/agent/rss/property_search.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode)
					+ "&" + Utils.getDeviceInfoUrl(activity) + queryString + "&start=" + start + "&count=" + count;
			
			URL feedUrl = new URL(url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not expand entity references from the remote feed
			dbf.setExpandEntityReferences(false);
	    	DocumentBuilder db = dbf.newDocumentBuilder();
	    	Document doc;
	    	// The try-with-resources block closes the stream even when parse throws.
	    	try (InputStream in = feedUrl.openStream()) {
	    		doc = db.parse(new InputSource(in));
	    	}
	    	// Normalizing merges adjacent text nodes, so getFirstChild returns an element's whole
	    	// text.
	    	doc.getDocumentElement().normalize();
	    	
	    	// Result elements are matched at any depth and returned in document order, which sets
	    	// each row's index x.
	    	NodeList nodeList = doc.getElementsByTagName("result");
	    	lastCount = nodeList.getLength();
	    	
	    	// Sized to this page; fields a result lacks stay null, and appendRecord turns them
	    	// into defaults.
	    	dRef = new String[lastCount];
			dThumbnail = new String[lastCount];
			dAddress = new String[lastCount];
			dGross = new String[lastCount];
			dSaleable = new String[lastCount];
			dPrice = new String[lastCount];
			dFloor = new String[lastCount];
			dRent = new String[lastCount];
			dUpdate = new String[lastCount];
			dStockno = new String[lastCount];
			dCestate = new String[lastCount];
			dGreenform = new String[lastCount];
			dHosprice = new String[lastCount];
	    	
	    	for (int x = 0; x < nodeList.getLength(); x++) {
	    	    Node resultNode = nodeList.item(x);
	    	    NodeList nodeProperty = resultNode.getChildNodes();
	    	    // Child names match case-insensitively, other children are skipped, and a repeated
	    	    // element in one result keeps its last value. An element with no child node makes
	    	    // getFirstChild return null, and the resulting exception discards the whole page.
	    	    for (int y = 0; y < nodeProperty.getLength(); y++) {
	    	    	
	    	    	Node nodeData = nodeProperty.item(y);
	    	        String nodeName = nodeData.getNodeName();
	    	        
	    	        if(nodeName.equalsIgnoreCase("ref")) {
	    	        	dRef[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }
	    	        else if(nodeName.equalsIgnoreCase("thumbnail")) {
	    	        	dThumbnail[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }
	    	        else if(nodeName.equalsIgnoreCase("address")) {
	    	        	dAddress[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }
	    	        else if(nodeName.equalsIgnoreCase("gross")) {
	    	        	dGross[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }
	    	        else if(nodeName.equalsIgnoreCase("saleable")) {
	    	        	dSaleable[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        } 
	    	        else if(nodeName.equalsIgnoreCase("price")) {
	    	        	dPrice[x] = nodeData.getFirstChild().getNodeValue().trim();	    	        	
	    	        } 
	    	        else if(nodeName.equalsIgnoreCase("floor")) {
	    	        	dFloor[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        } 
	    	        else if(nodeName.equalsIgnoreCase("rent")) {
	    	        	dRent[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        } 
	    	        else if(nodeName.equalsIgnoreCase("update")) {
	    	        	dUpdate[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        } 
	    	        else if(nodeName.equalsIgnoreCase("stockno")) {
	    	        	dStockno[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        } 
	    	        else if(nodeName.equalsIgnoreCase("cestate")) {
	    	        	dCestate[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }	    	        
	    	        else if(nodeName.equalsIgnoreCase("greenform")) {
	    	        	dGreenform[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }
	    	        else if(nodeName.equalsIgnoreCase("hosprice")) {
	    	        	dHosprice[x] = nodeData.getFirstChild().getNodeValue().trim();
	    	        }
	    	    }
	    	}
	    	
			isSuccess = true;
			
		} catch (Exception e) {
			 System.out.println("XML Pasing Excpetion = " + e);
			 lastCount = 0;
		}
		
		return isSuccess;
	}
	
	/**
	 * Cached child views of one row, stored as the row's tag by getView.
	 */
	public static class ViewHolder{
        TextView textAddress, textGross, textSaleable, textPrice, textFloor, textRent, textUpdate, textStockno;
        ImageView imageThumbnail;
        View tableRowArea;
    }
	
	/**
	 * Appends the current page to the m* lists. Every list gains exactly one entry per result,
	 * including defaults for missing fields and for amounts that are not numbers, so the indexes
	 * stay aligned.
	 */
	public void appendRecord() {
		try {
			for(int i=0; i<lastCount; i++) {
				
				if(dRef[i] != null) mRef.add(dRef[i]);
				else mRef.add("");
				
				if(dThumbnail[i] != null) mThumbnail.add(dThumbnail[i]);
				else mThumbnail.add("");

				if(dAddress[i] != null) mAddress.add(dAddress[i]);
				else mAddress.add("");

				// For example a gross of "650" becomes "建築 : 650呎 [未核實]".
				if(dGross[i] != null) mGross.add("建築 : " + dGross[i] + "呎 [未核實]");
				else mGross.add("建築 : --");
				
				if(dSaleable[i] != null) mSaleable.add("實用 : " + dSaleable[i] + "呎");
				else mSaleable.add("實用 : --");
				
				// With a greenform value, a numeric price gets the "綠表" label instead of "售價"; a
				// missing or non-numeric price gives "售價 : --" in both branches. For example
				// "650.5" becomes "售價 : $650.5萬".
				if(dGreenform[i] != null) {
					if(dPrice[i] != null && isNumber(dPrice[i])) {
						Double price = Double.parseDouble(dPrice[i]);
						mPrice.add("綠表 : " + amount3dFormat.format(price) + "萬");										
					} else mPrice.add("售價 : --");
					mGreenform.add(dGreenform[i]);
				} else {
					if(dPrice[i] != null && isNumber(dPrice[i])) {
						Double price = Double.parseDouble(dPrice[i]);
						mPrice.add("售價 : " + amount3dFormat.format(price) + "萬");										
					} else mPrice.add("售價 : --");
					mGreenform.add("");
				}
				
				// Unlike the other fields, a missing or non-numeric hosprice adds an empty string,
				// not "--".
				if(dHosprice[i] != null && isNumber(dHosprice[i])) {
					Double price = Double.parseDouble(dHosprice[i]);
					mHosprice.add("連地價 : " + amount3dFormat.format(price) + "萬");										
				} else mHosprice.add("");
				
				// Rent uses the format without decimals, so "12000" becomes "租金 : $12,000".
				if(dRent[i] != null && isNumber(dRent[i])) {
					Double rent = Double.parseDouble(dRent[i]);
					mRent.add("租金 : " + amountFormat.format(rent));	
				} else mRent.add("租金 : --");	
				
				if(dFloor[i] != null) mFloor.add(dFloor[i]);
				else mFloor.add("");
				
				if(dUpdate[i] != null) mUpdate.add(dUpdate[i]);
				else mUpdate.add("--");
				
				if(dStockno[i] != null) {
					mStockno.add("編號 : " + dStockno[i]);
				} else mStockno.add("編號 : --");
				
				if(dCestate[i] != null) mCestate.add(dCestate[i]);
				else mCestate.add("");				
			}	
			
			// The offset advances only after the whole page has been copied.
			recordStart = recordStart + lastCount;
			
			// The page arrays are dropped once copied; the next downloadXML allocates new ones.
			dRef = null;
			dThumbnail = null;
			dAddress = null;
			dGross = null;
			dSaleable = null;
			dPrice = null;
			dFloor = null;
			dRent = null;
			dUpdate = null;
			dStockno = null;
			dCestate = null;
			dGreenform = null;
			dHosprice = null;
		}
		catch(Exception e) {
			 System.out.println("error" + e);  
		}
	}
	
	/** Whether the value reads as a number, so that an amount can be formatted. */
	private static boolean isNumber(String value) {
		try {
			Double.parseDouble(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	// Select sort
	public void selectSort(View view) 
	{
		// The dialog lists listing_sort_list, and the chosen index becomes searchInfoOrder, so the
		// array order must match cases 1 to 4 in createQueryString.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("選擇排序");
		builder.setItems(R.array.listing_sort_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				searchInfoOrder = item;
				Button btnSort = findViewById(R.id.buttonSortType);
				
				// Index 0 restores the default label and, in createQueryString, adds no sort
				// parameter.
				if(item > 0)
					btnSort.setText(sortItems[item]);
				else
					btnSort.setText("排序");
					
				reloadActivity();
			}
		});
		builder.create().show();
	}
}
