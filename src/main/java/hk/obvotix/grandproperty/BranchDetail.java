/*
 * Shows one branch's contact details, passed in as string extras, and turns the phone, email and
 * WhatsApp rows and the map into actions: dialling after a confirm dialog, composing an email,
 * opening WhatsApp, or opening a maps URL at the branch coordinates. onCreate copies the extras
 * into fields that the later click handlers read. Dialling needs the CALL_PHONE permission, so
 * call() first requests it, and onRequestPermissionsResult runs call() again once it is granted.
 */
package hk.obvotix.grandproperty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BranchDetail extends ABActivity {

	String pName;
	String pCaddress;
	String pEaddress;
	String pTel;
	String pFax;
	String pEmail;
	String pMap;
	String dLatitude;
	String dLongitude;
	String pWhatsapp;
	Activity activity;
    ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);

		setContentView(R.layout.branchdetail);

		activity = this;

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		// Without extras none of the rows are filled and the loading and main layouts are left as
		// they are.
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null){
			pName = extras.getString("name");
			pCaddress = extras.getString("caddress");
			pEaddress = extras.getString("eaddress");
			pTel = extras.getString("tel");
			pFax = extras.getString("fax");
			pEmail = extras.getString("email");
			pMap = extras.getString("map");
			dLatitude = extras.getString("latitude");
			dLongitude = extras.getString("longitude");
			pWhatsapp = extras.getString("whatsapp");

			// Empty strings show the "--" placeholder instead of a blank row.
			setDetailTextViewMultiLine(R.id.textCaddress, pCaddress, "--");
			setDetailTextViewMultiLine(R.id.textEaddress, pEaddress, "--");
			setDetailTextView(R.id.textTel, pTel, "--");
			setDetailTextView(R.id.textFax, pFax, "--");
			setDetailTextView(R.id.textEmail, pEmail, "--");
			
			findViewById(R.id.tablerowTel).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The OK label sits on the negative button, and that button is the one wired
					// to call(); the Cancel-labelled positive button has no listener and only
					// closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(BranchDetail.this); 
					builder.setTitle(activity.getResources().getString(R.string.Call_to)+pName+"?");
					builder.setNegativeButton(activity.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							call();
						}
					});
					builder.setPositiveButton(activity.getResources().getString(R.string.Cancel), null);
					builder.create().show();
				}
			});
			findViewById(R.id.tablerowEmail).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					email(new String[]{pEmail});
				}
			});
			final View trWhatsapp = findViewById(R.id.tablerowWhatsapp);
			// An empty WhatsApp number hides the whole row, so it never gets a click handler.
			if (pWhatsapp.length()>0){
				setDetailTextView(R.id.textWhatsapp, pWhatsapp, "--");
				trWhatsapp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						showAlertDialogWhatsapp();
					}
				});
			} else {
				trWhatsapp.setVisibility(View.GONE);
			}

			// The map image and its layout appear only when a map URL was passed.
			if (pMap.length()>0){
				imageDownloader.download(pMap, findViewById(R.id.imageMap));
				findViewById(R.id.layoutMap).setVisibility(View.VISIBLE);
			}

			// Loading is hidden only after every row is bound, so the details become visible in
			// one step.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sends ACTION_SEND with the message/rfc822 type so the chooser offers mail apps, addressed to
	 * the given recipients with an empty subject and body.
	 */
	private void email(String[] emails) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(emailIntent, activity.getResources().getText(R.string.Select_Email)));
	}

	/**
	 * Puts value in the TextView, or defaultValue when value is empty; for example "" with default
	 * "--" shows "--".
	 */
	public void setDetailTextViewMultiLine(int viewId, String value, String defaultValue){
		TextView textView = findViewById(viewId);

		if (value.length() == 0){
			textView.setText(defaultValue);
		} else {
			textView.setText(value);
		}
	}

	public void setDetailTextView(int viewId, String value, String defaultValue){
		TextView textView = findViewById(viewId);

		if (value.length() == 0){
			textView.setText(defaultValue);
		} else {
			textView.setText(value);
		}
	}

	/**
	 * Request code that onRequestPermissionsResult matches so it knows the answer belongs to
	 * call().
	 */
	static final int REQUEST_PERMISSIONS_PHONE_CALL = 0x65;
	/**
	 * Without CALL_PHONE this only asks for it and returns, and the grant callback then runs
	 * call() again, which now dials through ACTION_CALL with a tel: URI. An empty number dials
	 * nothing, and any exception from starting the call is caught and dropped.
	 */
	public void call(){

		final String number = this.pTel;

		int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.CALL_PHONE }, REQUEST_PERMISSIONS_PHONE_CALL);
		} else {
			try {
				if (!number.equals("")){
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + number)); 
					startActivity(callIntent);
				}
			} catch (Exception e) {}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSIONS_PHONE_CALL: {
				// An empty grantResults array means the request was interrupted, so nothing is
				// dialled.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					call();
				}
			}
		}
	}

	/**
	 * Opens this app's details page in system settings, using a package: URI built from the app's
	 * own package name, in a new task kept out of history and recents.
	 */
	private void startAppSettingsConfigActivity() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}
	/**
	 * Shows message with a confirm button that runs okListener and a button that only dismisses;
	 * the labels are fixed strings, not resources.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("好", okListener)
				.setNegativeButton("不要", null)
				.create()
				.show();
	}
	/**
	 * Opens a maps URL at the branch coordinates; for example latitude "22.3" and longitude
	 * "114.1" give q=loc:22.3,114.1. The View parameter lets it serve as a click handler.
	 */
	public  void mapOnClick (View view) {
		String geoUri ="https://maps.google.com/maps?q=loc:" + dLatitude  + "," + dLongitude;
		Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
		startActivity(geoIntent);
	}
	/**
	 * Same confirm pattern as the phone dialog: the OK-labelled negative button runs
	 * sendWhatsapp().
	 */
	private void showAlertDialogWhatsapp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Whatsapp " + pName + " ?");
		builder.setNegativeButton(activity.getResources().getText(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendWhatsapp();
			}
		});
		builder.setPositiveButton(activity.getResources().getText(R.string.Cancel), null);
		builder.create().show();
	}
	/**
	 * Builds a send link by putting the fixed prefix 852 before the stored number, so "12345678"
	 * becomes phone=85212345678, and restricts the intent to the com.whatsapp package.
	 * resolveActivity returns null when nothing in that package handles the link, and then nothing
	 * starts.
	 */
	private void sendWhatsapp(){

		PackageManager pm = activity.getPackageManager();
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);

		try {
			String url = "https://api.whatsapp.com/send?phone=852" + pWhatsapp ;
			sendIntent.setPackage("com.whatsapp");
			sendIntent.setData(Uri.parse(url));
			if (sendIntent.resolveActivity(pm) != null) {
				activity.startActivity(sendIntent);
			}
		} catch (Exception e) {
		}

	}
}
