/*
 * Shows a mortgage cost breakdown in two tabs: a summary list built from a JSON reply, and a
 * detail page shown in a WebView. When the locale is applied, the loan inputs are read from the
 * intent extras and an InitTask posts them in the background through getData, which fills the
 * title* arrays. onPostExecute then copies those arrays into the parallel d* arrays that
 * ListAdapter draws. Ticking a row saves its state by row index in the default SharedPreferences,
 * and calTotalChecked rewrites the total row's amount. The segmented control switches tabs, the
 * detail page loads on its first showing, and sharing exports the ticked rows as text.
 */
package hk.obvotix.grandproperty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class MortCalExDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener{
    
    ListView lv;
    InitTask initTask;
    
    private Activity activity;
    SegmentedRadioGroup segmentType;
    /**
     * Holds 1 for the summary layout or 2 for the detail layout; onCheckedChanged sets it and
     * reloadActivity acts on it.
     */
    private int selectType;
    private WebView myWebView;
    /**
     * Set true the first time the detail tab appears, so the detail URL is built and loaded only
     * once for each activity instance.
     */
    private boolean isLoadDetail;
    /**
     * When true, amounts use the yuan format, the detail URL gets the exchange-rate parameters,
     * and the exported text ends with the rate line; it starts false.
     */
    private boolean showCNY = false;
    
    /**
     * Keys are this prefix plus "Done", which marks that the defaults were written, or this prefix
     * plus a row index, which holds "C"+index when that row is ticked and "" when it is not.
     */
    final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked2";
    final String savedMortCalExDetailShowCNYPrefix = "savedMortCalExDetailShowCNY";
    
    //split the input data
    String title[];
    /**
     * Filled by getData on the background thread with one optString value per JSON record (missing
     * keys give ""), and read by onPostExecute.
     */
    String titleamount[];
    String titlevalue[];
    String titledesc[];
    String datatype[];
    String ischeck[];
    String specialname[];
    /**
     * updateRecordAtIndex sets each entry to its own row index.
     */
    int dSectionindex[];
    
    private String pPrice;
    private String pLoan;
    private String pYears;
    private String pInterestRate;
    private String pExrateCNY;
    private String pUpdateTimeCNY;
    
    /**
     * These parallel arrays all have length recordCount and are created by initRecord; the
     * adapter, the total and the export all index them by list position.
     */
    private String dCaption[];
    private String dAmount[];
    private String dRemark[];
    /**
     * Holds the raw numeric value of each row, or -1 when the server sent an empty value.
     */
    private double dValue[];
    private boolean dCanChecked[];
    /**
     * Marks the rows included in the total and in the export; only the reset and restore methods
     * and row clicks set entries true, and they do so only for checkable rows.
     */
    private boolean dChecked[];
    private String dDataType []; //1:Header 99:Highlighted 100:Total

    /**
     * Stays 0 until onPostExecute runs, so the adapter reports no rows before the data arrives.
     */
    int recordCount = 0;
    /**
     * getData sets these row indexes from specialname (or datatype "100" for the total); each
     * stays -1 if no record matches, and the last match wins if several do.
     */
    int kRecord_Stampduty = -1;
    int kRecord_Stampdutydsd = -1;
    int kRecord_Stampdutydsd_New = -1;
    int kRecord_Stampdutybsd = -1;
    int kRecord_Total = -1;
    SharedPreferences app_preferences;
    Editor editor;
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    /**
     * For example, 1234567.8 formats as "$1,234,568", since the pattern has no decimals.
     */
    DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
    DecimalFormat amountCNYToFormat = new DecimalFormat("\uffe5#,##0");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mortcalexdetail);
        activity = this;
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This single editor serves every save method for the activity's lifetime, and each of
        // those methods ends with apply().
        editor = app_preferences.edit();
	}
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setTitle(Language.MyLocalizedString(this, R.string.Mortgage_Detail));
		lv = findViewById(android.R.id.list);
		
		// Without extras the p* fields stay null, and they are then posted and appended to the URL
		// in that state.
		Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			pPrice=extras.getString("price");
			pLoan=extras.getString("loan");
			pYears=extras.getString("years");
			pInterestRate=extras.getString("interestrate");
			pExrateCNY=extras.getString("exrateCNY");
			pUpdateTimeCNY=extras.getString("updateTimeCNY");
		}
		
		segmentType = findViewById(R.id.segmentType);
		segmentType.setOnCheckedChangeListener(this);
		
		// Starts on the summary tab; the fetch runs at once whichever tab ends up showing, and
		// each call of this method starts a new InitTask.
		selectType = 1;
		initTask = new InitTask();
		initTask.execute(this);
		
        myWebView = findViewById(R.id.layoutDetailWebview);
        WebSettings settings = myWebView.getSettings();
        settings.setUseWideViewPort(true);
        myWebView.clearCache(true);
        
        // Initial zoom as a percentage relative to a 320-wide layout; for example, a display width
        // of 640 gives (640 / 320) × 100 = 200.
        float scale =  ((float)(Utils.getDisplayWidth(activity) / 320)) * 100;
        myWebView.setInitialScale((int)scale);
        
		// The detail spinner gives way to the detail content only when the page reports 100
		// percent progress.
		myWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress == 100) {
					findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
					findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Links followed inside the page load in this same WebView instead of leaving the
		// activity.
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
	}

	/**
	 * Ticks every checkable row in memory and in preferences, recomputes the total, and redraws
	 * the visible rows; the d* arrays must already be loaded.
	 */
	public void resetTotalChecked() {
		resetSavedAmountChecked();
		calTotalChecked();
		lv.invalidateViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Shows header1 unless it is empty, in which case header2 is shown; the adapter passes "" as
	 * header2, and a null header1 throws.
	 */
	public void setHeader(TextView textHeader, String header1, String header2) {
        if (header1.length() == 0) {
        	textHeader.setText(header2);
        }
        else {
        	textHeader.setText(header1);
        }
	}
	
	/**
	 * Follows the same fallback rule as setHeader.
	 */
	public void setCaption(TextView textCaption, String caption1, String caption2) {
        if (caption1.length() == 0) {
        	textCaption.setText(caption2);
        }
        else {
        	textCaption.setText(caption1);
        }
	}
	
	/**
	 * Follows the same fallback rule as setHeader.
	 */
	public void setRemark(TextView textRemark, String remark1, String remark2) {
        if (remark1.length() == 0) {
        	textRemark.setText(remark2);
        }
        else {
        	textRemark.setText(remark1);
        }
	}
	
	/**
	 * Follows the same fallback rule as setHeader.
	 */
	public void setAmount(TextView textAmount, String amount1, String amount2) {
        if (amount1.length() == 0) {
        	textAmount.setText(amount2);
        }
        else {
        	textAmount.setText(amount1);
        }
	}
	
	/**
	 * Swaps the info and detail layouts according to selectType; any other value leaves both as
	 * they are.
	 */
	public void reloadActivity() {
		if (selectType == 1) {
			findViewById(R.id.layoutDetail).setVisibility(View.GONE);
			findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
		}
		else if (selectType == 2) {
			findViewById(R.id.layoutInfo).setVisibility(View.GONE);
			findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			
			if (!isLoadDetail) {
				isLoadDetail = true;
				// Language, agent code, device info and the four loan inputs are appended without
				// URL encoding; of all parameters, only the CNY update time is encoded.
				String urlstr="https://api.homeloan.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode)+"&"+ Utils.getDeviceInfoUrl(activity);
				urlstr = urlstr + "&p=" + pPrice;
				urlstr = urlstr + "&l=" + pLoan;
				urlstr = urlstr + "&y=" + pYears;
				urlstr = urlstr + "&i=" + pInterestRate;
				if (showCNY) {
					String curupdatetime = "";
					try {
						curupdatetime = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					urlstr = urlstr + "&exrate=" + pExrateCNY;
					urlstr = urlstr + "&cur=CNY";
					urlstr = urlstr + "&curupdatetime=" + curupdatetime;
				}
				// The MD5 input is the whole URL built so far plus a key from resources, so it
				// covers every parameter before cid; anything appended later would not be part of
				// the hash.
				String cid = Utils.md5(urlstr + getResources().getString(R.string.KEY_MORTGAGE));
				urlstr = urlstr + "&cid=" + cid;
				myWebView.loadUrl(urlstr);
			}
			// Runs on every switch to the detail tab, not only on the first load.
			myWebView.clearFocus();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the segmented control is handled; any other checked id keeps the previous
		// selectType but still reloads.
		if(group == segmentType){
			if (checkedId == R.id.btnSummary) {
				selectType = 1;
			}
			else if (checkedId == R.id.btnDetail) {
				selectType = 2;
			}
			reloadActivity();
		}
	}
	
	/**
	 * Replaces all the d* arrays at the current recordCount; dChecked starts all false, and the
	 * string arrays stay null until updateRecordAtIndex fills them.
	 */
	public void initRecord() {
		dCaption = new String[recordCount];
		dAmount = new String[recordCount];
		dRemark = new String[recordCount];
		dSectionindex= new int[recordCount];
		dValue = new double[recordCount];
		dCanChecked = new boolean[recordCount];
		dChecked = new boolean[recordCount];
		dDataType = new String[recordCount];
	}
	
	public void calTotalChecked() {
		double total = 0;
    	
    	// The total sums raw values of checked rows only, less the -1 of rows with no value. Rows
    	// that cannot be checked never add to it, because dChecked stays false for them.
    	for (int i=0; i<recordCount; i++) {
    		if (dChecked[i] && dValue[i] != -1) {
    			total += dValue[i];
    		}
    	}
    	// kRecord_Total must point at a row; for example, ticked values 1200000 and 35000 put
    	// "$1,235,000" into that row.
    	if (showCNY) {
    		dAmount[kRecord_Total] = amountCNYToFormat.format(total);
    	}
    	else {
    		dAmount[kRecord_Total] = amountToFormat.format(total);
    	}
    	updateItemAtPosition(kRecord_Total);
	}
	
	/**
	 * Redraws one row in place only if it is on screen, since the child index is relative to the
	 * first visible row: position 20 with first visible 15 is child 5. getView rebinds the given
	 * view, and rows off screen pick up the change when they are next bound.
	 */
	public void updateItemAtPosition(int position) {
		int index = position-lv.getFirstVisiblePosition();
        View view = lv.getChildAt(index);
        if(view != null) {
            lv.getAdapter().getView(position,view, lv);
        }
	}
	
	public void updateMortRecordAmount() {
		for (int i=0; i<recordCount; i++) {
    		// Builds amount text only for rows that arrived with empty amount text and a
    		// non-negative value; rows with value -1 keep their empty text, and the adapter then
    		// hides it.
    		if (dAmount[i].length() <= 0 && dValue[i]>=0) {
    			if (showCNY) {
    				dAmount[i] = amountCNYToFormat.format(dValue[i]);
    			}
    			else {
    				dAmount[i] = amountToFormat.format(dValue[i]);
    			}
    		}
    	}
	}
	
	public void updateRecordAtIndex(int index, String caption, String amount, String valueStr, double special, boolean canChecked, String remark, String specialCaption,int iSectionindex , String dataType) {
		dCaption[index] = caption;
		dAmount[index] = amount;
		// Throws NumberFormatException for text that is not a number, which is why onPostExecute
		// turns empty values into "-1" first; dChecked is not changed here.
		dValue[index] = Double.parseDouble(valueStr);
		dCanChecked[index] = canChecked;
		dRemark[index] = remark;
		dSectionindex[index] = iSectionindex;
		dDataType[index] = dataType;
	}
	
	//////////////////////////////////saved checked////////////////////////////////////////////
	
	public boolean checkSavedAmountCheckedDone() {
		// Becomes true once resetSavedAmountChecked has run, so later loads restore the saved
		// ticks instead of ticking every row.
		return app_preferences.getBoolean(savedMortCalExDetailAmountCheckedPrefix+"Done", false);
	}
	
	/**
	 * A stored "C"+i ticks row i, and rows with no stored value stay unticked; because ticks
	 * follow row position, they carry over correctly only if the server keeps the same row order.
	 */
	public void addSavedAmountChecked() {
		for (int i=0; i<recordCount; i++) {
			if (dCanChecked[i]) {
				String selected = app_preferences.getString(savedMortCalExDetailAmountCheckedPrefix+""+i, "");
				if (selected.equals("C"+i)) {
					dChecked[i] = true;
				}
			}
		}
	}
	
	public void resetSavedAmountChecked() {
		// Writes the Done flag and ticks each checkable row both in memory and in preferences;
		// rows that cannot be checked keep their state.
		editor.putBoolean(savedMortCalExDetailAmountCheckedPrefix+"Done", true);
		for (int i=0; i<recordCount; i++) {
			if (dCanChecked[i]) {
				editor.putString(savedMortCalExDetailAmountCheckedPrefix+""+i, "C"+i);
				dChecked[i] = true;
			}
		}
		editor.apply();
	}
	
	/**
	 * Saves the row's current dChecked value, so the caller must update the array before calling
	 * this.
	 */
	public void updateSavedAmountChecked(int index) {
		String selected = "C"+index;
		if (dChecked[index]) {
			editor.putString(savedMortCalExDetailAmountCheckedPrefix+""+index, selected);
		}
		else {
			editor.putString(savedMortCalExDetailAmountCheckedPrefix+""+index, "");
		}
		editor.apply();
	}
	
	/**
	 * Covers rows from 0 up to and including the total row and skips rows whose caption is empty;
	 * rows that cannot be checked always appear, while checkable ones appear only when ticked.
	 */
	public String exportToText() {
    	String ret = "";
    	int count = 0;
    	for (int i=0; i<=kRecord_Total; i++) {
    		if (dCaption[i].length() == 0) continue;
    		
			if (dChecked[i] || dCanChecked[i] == false) {
				// Header rows (datatype "1") become "[caption]", with a blank line before every
				// header except one that is the first line written.
				if (dDataType[i].equals("1")) {
					if (count != 0) ret += "\n";
					ret += "["+dCaption[i]+"]"+"\n";
				}
				else {
					// Other rows become "caption : amount", and the total row gets a blank line
					// before it.
					if (i == kRecord_Total) ret += "\n";
					ret += dCaption[i]+" : "+dAmount[i]+"\n";
				}
				count++;
			}
		}
    	if (showCNY) {
    		ret += "\nHK$ 1 = "+Language.MyLocalizedString(this, R.string.CNY)+"  ";
    		ret += "\u00a5 "+pExrateCNY+" ("+pUpdateTimeCNY+")\n";
    	}
    	ret += "\n("+Language.MyLocalizedString(this, R.string.Grandproperty_Mortgage_Calculator)+")";
    	return ret;
    }
	
	/**
	 * Passes the exported text and a localized subject to the system share chooser.
	 */
	public void shareOnClick(View v) {
		String msg = exportToText();
		Intent share = new Intent(Intent.ACTION_SEND); 
		share.setType("text/plain"); 
		share.putExtra(Intent.EXTRA_SUBJECT, Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary));
		share.putExtra(Intent.EXTRA_TEXT, msg); 
		share = Intent.createChooser(share, Language.MyLocalizedString(this, R.string.Share_via));
		startActivity(share);
	}
	
	/**
	 * Runs on the background thread: it posts the four loan inputs and the agent code as a UTF-8
	 * form, then parses the reply as a JSON array of objects into the title* arrays and the
	 * kRecord_* indexes.
	 */
	public String getData() {
		String ret = "ERR";
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httppost = new HttpPost("https://api.homeloan.example/others/mortgagecal_json.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("price", pPrice));
			nameValuePairs.add(new BasicNameValuePair("loan", pLoan));
			nameValuePairs.add(new BasicNameValuePair("year", pYears));
			nameValuePairs.add(new BasicNameValuePair("interest", pInterestRate));
			nameValuePairs.add(new BasicNameValuePair("agcode", getResources().getString(R.string.app_agtcode)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost, localContext);
			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8));
			// Only the first line of the reply is read, so a JSON array split over several lines
			// fails to parse and the method returns "ERR".
			String line = reader.readLine();
			reader.close();
			httpclient.getConnectionManager().shutdown();
			
			JSONArray jsonArray = new JSONArray(line);
			// A local count: recordCount and the d* arrays, which the list reads, are replaced on the
			// UI thread in onPostExecute.
			int recordCount = jsonArray.length();
			
			JSONObject json_data;
			
			title= new String[recordCount];
			titleamount= new String[recordCount];
			titlevalue= new String[recordCount];
			titledesc= new String[recordCount];
			datatype= new String[recordCount];
			ischeck= new String[recordCount];
			specialname= new String[recordCount];
			for(int i=0;i<recordCount;i++) {
				json_data=new JSONObject(jsonArray.getString(i));
				title[i] = json_data.optString("title");
				titleamount[i] = json_data.optString("titleamount");
				titlevalue[i] = json_data.optString("titlevalue");
				titledesc[i]= json_data.optString("titledesc");
				datatype[i]= json_data.optString("datatype");
				ischeck[i]= json_data.optString("ischeck");
				specialname[i]= json_data.optString("specialname");
				// Index fields with no matching record keep the values they held before this call.
				if (datatype[i].equals("100")) kRecord_Total = i;
				if (specialname[i].equals("STAMPDUTY")) kRecord_Stampduty = i;
				if (specialname[i].equals("STAMPDUTYDSD")) kRecord_Stampdutydsd = i;
				if (specialname[i].equals("STAMPDUTYDSD_NEW")) kRecord_Stampdutydsd_New = i;
				if (specialname[i].equals("STAMPDUTYBSD")) kRecord_Stampdutybsd = i;
			}
			// Only more than ten parsed records counts as success. Anything else, including an
			// exception that the empty catch swallows, leaves "ERR", and the task then shows no
			// list but the connection-failed message.
			if (recordCount > 10) ret = "SUCCESS";
		}
		catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * Holds a row's subviews in the row's tag, so recycled rows can skip the findViewById lookups.
	 */
	public static class ViewHolder {
		View viewHeader;
		TextView textHeader;
		View viewRecord;
		TextView textCaption;
		TextView textAmount;
		TextView textRemark;
		CheckBox checkboxSelected;
		View viewItem;
	}
    
    class ListAdapter extends BaseAdapter {

    	@Override
    	public boolean isEnabled(int position) {
    		// Only checkable rows are enabled, so headers and fixed rows do not respond as
    		// clickable items.
    		return dCanChecked[position];
    	}
    	
        @Override
        public int getCount() {
            return recordCount;
        }

        @Override
        public Object getItem(int position) {
            return dCaption[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi=convertView;
            ViewHolder holder;
            
            // Inflates the view and caches its subviews only when no recycled view is offered;
            // otherwise the cached holder is reused.
            if(convertView==null) {
                vi = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, parent, false);
                holder = new ViewHolder();
                holder.viewItem = vi.findViewById(R.id.layoutItem);
                holder.viewHeader = vi.findViewById(R.id.tableRowHeader);
            	holder.textHeader = vi.findViewById(R.id.textHeader);
            	holder.viewRecord = vi.findViewById(R.id.tableRowRecord);
            	holder.textCaption = vi.findViewById(R.id.textCaption);
            	holder.textAmount = vi.findViewById(R.id.textAmount);
            	holder.textRemark = vi.findViewById(R.id.textRemark);
            	holder.checkboxSelected = vi.findViewById(R.id.checkboxSelected);
                vi.setTag(holder);
            }
            else {
            	holder = (ViewHolder) vi.getTag();
            }
            // Header rows show only the header strip, and an empty caption hides that strip as
            // well.
            if (dDataType[position].equals("1")){
            	if (dCaption[position].length() > 0) {
                	setHeader(holder.textHeader, dCaption[position], "");
                	holder.viewHeader.setVisibility(View.VISIBLE);
            	}
            	else {
            		holder.viewHeader.setVisibility(View.GONE);
            	}
            	
            	holder.viewRecord.setVisibility(View.GONE);
            }
            else {
            	if (dCaption[position].length() > 0) {
                	setCaption(holder.textCaption, dCaption[position], "");
                	// The total row (datatype "100") is drawn larger and bold; every other row
                	// resets size and style, because a recycled view may last have shown the
                	// total.
                	if (dDataType[position].equals("100")) {
                		holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                		holder.textCaption.setTypeface(null, Typeface.BOLD);
                	}
                	else {
                		holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                		holder.textCaption.setTypeface(null, Typeface.NORMAL);
                	}
                	holder.textCaption.setVisibility(View.VISIBLE);
            	}
            	else {
            		holder.textCaption.setVisibility(View.GONE);
            	}
            	if (dRemark[position].length() > 0) {
                	setRemark(holder.textRemark, dRemark[position], "");
                	holder.textRemark.setVisibility(View.VISIBLE);
            	}
            	else {
            		holder.textRemark.setVisibility(View.GONE);
            	}
            	if (dAmount[position].length() > 0) {
                	setAmount(holder.textAmount, dAmount[position], "");
                	if (dDataType[position].equals("100")) {
                		holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                		holder.textAmount.setTextColor(Color.rgb(0, 122, 255));
                		holder.textAmount.setTypeface(null, Typeface.BOLD);
                	}
                	else {
                		holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                		holder.textAmount.setTextColor(Color.rgb(0, 0, 0));
                		holder.textAmount.setTypeface(null, Typeface.NORMAL);
                	}
                	holder.textAmount.setVisibility(View.VISIBLE);
            	}
            	else {
            		// INVISIBLE rather than GONE keeps the amount column's space, so rows stay
            		// aligned.
            		holder.textAmount.setVisibility(View.INVISIBLE);
            	}
            	if(dCanChecked[position]) {
                    holder.checkboxSelected.setVisibility(View.VISIBLE);
            		holder.checkboxSelected.setChecked(dChecked[position]);
            	} else {
            		// The checkbox space is likewise kept on rows that cannot be checked.
            		holder.checkboxSelected.setVisibility(View.INVISIBLE);
            	}
            	holder.viewHeader.setVisibility(View.GONE);
            	holder.viewRecord.setVisibility(View.VISIBLE);
            }
            // Rows with datatype "99" get the highlight colour; all others are reset to white for
            // the same recycling reason.
            if (dDataType[position].equals("99")) {
            	holder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
            }
            else {
            	holder.viewItem.setBackgroundColor(Color.WHITE);
            }
            return vi;
        }

    }
    
    /**
     * This runs getData off the UI thread, then builds the list on the UI thread. Any result other
     * than "COMPLETE" leaves the loading view in place and shows the connection-failed message.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
    	
		@Override
		protected String doInBackground(Context... context) {
			
			if (getData().equals("SUCCESS")) {
				return "COMPLETE";
			}
			
			return "ERROR";
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equals("ERROR")) {
				Dialog.connectionFailed(activity);
				return;
			}
			
			// The row count comes from the parsed titles, and the d* arrays are rebuilt here
			// before any adapter reads them.
			recordCount = title.length;
			initRecord();
			for (int i=0; i<recordCount; i++) {
				boolean canChecked = ischeck[i].equals("1");
				// An empty value becomes -1 so that Double.parseDouble does not throw.
				// updateMortRecordAmount then skips the row because its value is negative, and
				// calTotalChecked leaves it out of the total.
				if(titlevalue[i].length() <= 0){
					titlevalue[i]="-1";
				}
				updateRecordAtIndex(i, title[i], titleamount[i],titlevalue[i], -1, canChecked ,titledesc[i] ,"C",i,datatype[i]);
			}
			updateMortRecordAmount();
			
			// On the first load after install every checkable row is ticked; on later loads the
			// saved ticks are restored.
			if (!checkSavedAmountCheckedDone()) resetSavedAmountChecked();
			else addSavedAmountChecked();
			
			// The total is computed before the adapter is set, so the first drawing already shows
			// it.
			calTotalChecked();
			
			lv.setAdapter(new ListAdapter());
			lv.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
					// Clicks on rows that cannot be ticked are ignored; otherwise the box flips
					// from its drawn state, and the memory, preferences and total follow that new
					// state.
					if (position >= recordCount || dCanChecked[position] == false) return;
					ViewHolder holder = (ViewHolder) view.getTag();
					boolean selected = !holder.checkboxSelected.isChecked();
					holder.checkboxSelected.setChecked(selected);
					dChecked[position] = selected;
					updateSavedAmountChecked(position);
					calTotalChecked();
				}
			});
	        // Replaces the summary loading view with the list once the data is bound.
	        findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
	        findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
		}
    }
}
