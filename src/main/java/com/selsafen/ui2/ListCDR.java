/*
 * Shows the user's recent calls fetched from a server. onCreate reads host, credentials and header
 * text from default preferences and shows a progress dialog. When the interface type is "nexgeold"
 * (also the default), it starts a background thread that posts a form request and parses the JSON
 * records into CallDetail objects, with names from the phone's contacts. The list then goes to a
 * CdrAdapter on the UI thread, and any failure or other interface type ends in showNoRecords,
 * whose dialog closes the activity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.imoplushd.demo.R;
import com.selsafen.ui2.adapter.CdrAdapter;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.model.CallDetail;
import com.selsafen.utils.HttpUtils;
import com.selsafen.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListCDR extends Activity {

	/**
	 * Filled by the background thread and then handed to the adapter; it is cleared at the start
	 * of each fetch.
	 */
	ArrayList<CallDetail> records = new ArrayList<CallDetail>();

	ListView listView;

	ProgressDialog progressDialog = null;

	String headerText = null;
	String host = null;

	ImageButton prevButton = null;
	ImageButton nextButton = null;

	TextView headerView = null;

	SharedPreferences prefs = null;

	/**
	 * Queries the contacts PhoneLookup filter with the URL-encoded number and takes the first
	 * match's display name. Returns "Unknown" when the query yields a cursor with no name, but
	 * null when the query returns no cursor at all.
	 */
	public static String lookupContactName(Context context, String phoneNumber) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

		String contactName = null;

		Cursor cursor = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			if (contactName == null) {
				return "Unknown";
			}
		}

		return contactName;
	}

	/**
	 * The dialog is posted to the UI thread so the background fetch can call this; the progress
	 * dialog is cancelled on the calling thread right away, and pressing OK finishes the activity.
	 */
	public final void showNoRecords() {
		runOnUiThread(new Runnable () {
			@Override
			public final void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ListCDR.this);
				builder.setTitle("Info");
				builder.setMessage("No Record Found !");
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
				builder.create().show();
			}
		});
		progressDialog.cancel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview_cdr);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(MiscUtils.getThemeColor()));

		listView = (ListView) findViewById(R.id.list_view);

		TextView opHeader = (TextView) this.findViewById(R.id.opHeader);

		// Preferences come from the static context MainActivity holds, which must already be set.
		prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
		host = prefs.getString(AppConfig.userHostKey, "");

		headerText = prefs.getString(AppConfig.headerTextKey, null);
		if (headerText != null) {
			opHeader.setText(headerText);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		String intfType = prefs.getString(AppConfig.nexgeoldKey, "nexgeold");

		if (intfType.equals("nexgeold")) {
			// fetch the last calls from the server in the background
			new Thread(new Runnable() {
				@Override
				public final void run() {
					records.clear();
					String host = prefs.getString(AppConfig.userHostKey, "");
					// The request goes to port 8082 on the saved host; with no saved host the URL
					// has an empty host part.
					String url = "http://" + host + ":8082/softphoneRequestJson.jsp";
					String userName = prefs.getString(AppConfig.userNameKey, "");
					String passWord = prefs.getString(AppConfig.passwordKey, "");
					final List<NameValuePair> params = new ArrayList<NameValuePair>(2);
					params.add(new BasicNameValuePair("actionId", "retrieveLastCallsWithPassword"));
					params.add(new BasicNameValuePair("subscriberId", userName));
					params.add(new BasicNameValuePair("password", passWord));
					params.add(new BasicNameValuePair("userId", userName));
					// Asks the server for the last 10 calls; the user name is sent as both
					// subscriberId and userId.
					params.add(new BasicNameValuePair("noOfCalls", "10"));
					try {
						String response = HttpUtils.postForm(url, params);
						JSONObject json = new JSONObject(response);
						JSONArray cdr = json.getJSONArray("records");
						for (int i = 0; i < cdr.length(); i++) {
							CallDetail detail = new CallDetail();
							json = cdr.getJSONObject(i);
							// Each record must carry originaldestinationalias, callduration and
							// callamount; a missing key throws, and the catch shows the no-records
							// dialog instead of any rows already parsed.
							detail.destinationNumber = (json.getString("originaldestinationalias"));
							detail.durationSeconds = (json.getString("callduration"));
							detail.amount = (json.getString("callamount"));
							// This runs one contacts query per record on the background thread.
							detail.name = lookupContactName(getApplicationContext(),
									json.getString("originaldestinationalias"));
							records.add(detail);
						}
						progressDialog.cancel();
						runOnUiThread(new Runnable() {
							@Override
							public final void run() {
								listView.setDivider(new ColorDrawable(getApplicationContext().getResources().getColor(
										R.color.barLightColor)));
								listView.setDividerHeight(1);
								CdrAdapter adapter = new CdrAdapter(ListCDR.this, records);
								listView.setAdapter(adapter);
								listView.setCacheColorHint(Color.rgb(36, 33, 32));
							}
						});
					} catch (Exception e) {
						// Network, JSON and contact lookup failures all end here.
						showNoRecords();
					}
				}
			}).start();
		} else {
			showNoRecords();
		}
	}
}
