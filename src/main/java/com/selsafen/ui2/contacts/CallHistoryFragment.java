/*
 * Shows the call log kept in the app's own database as a paged list, newest contact first.
 * onCreateView loads the first page into entries, wraps that list in the adapters and reads the
 * total row count. A scroll listener then appends further pages through loadPage and loadEntries
 * as the user reaches the end. Tapping a row hands its number to the host's ContactPickListener,
 * and the clear menu item empties both log tables; every query goes through dbHelper, which
 * carries the latest SQL in lastQuery.
 */
package com.selsafen.ui2.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.imoplushd.demo.R;
import com.selsafen.account.CallLogHelper;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.adapter.CallLogAdapter;
import com.selsafen.ui2.adapter.ChildCallLogAdapter;
import com.selsafen.ui2.adapter.MainPagerAdapter;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.listener.CallActionListener;
import com.selsafen.ui2.listener.ContactPickListener;
import com.selsafen.ui2.model.SessionInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class CallHistoryFragment extends Fragment implements CallActionListener {

	/**
	 * Backing list for both adapters; pages are appended to it in place, so the adapters only need
	 * notifyDataSetChanged to show new rows.
	 */
	private final ArrayList<SessionInfo> entries = new ArrayList<SessionInfo>();
	private final ArrayList<SessionInfo> pendingEntries = new ArrayList<SessionInfo>();
	CallLogAdapter adapter;
	ChildCallLogAdapter callLogAdapter;
	CallLogHelper dbHelper;
	/**
	 * Also used as scratch while rows load, so after a load it points to the last row read until a
	 * row is tapped.
	 */
	SessionInfo selectedEntry = null;
	ListView listView;
	String preferenceValue;
	/**
	 * Row offset of the latest loaded page; it grows by pageSize per page and is reset to 0 by a
	 * new view or a clear.
	 */
	long offset = 0;
	long pageSize = 10;
	private ContactPickListener listener;
	/**
	 * Another page loads only while the list holds at most this many rows; with pageSize 10 the
	 * trigger can fire at 10, 20 and 30 rows, so at most 40 rows appear.
	 */
	int scrollThreshold = 30;
	int totalCount = 0;

	/**
	 * Appends one SessionInfo per cursor row to entries. A row that throws is logged and skipped,
	 * an SQLiteException ends the read silently, and the cursor is closed in every case; a null or
	 * empty cursor adds nothing.
	 */
	private void loadEntries(Cursor cursor) {
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						selectedEntry = new SessionInfo();
						selectedEntry.number = cursor.getString(cursor.getColumnIndex("contact_id"));
						selectedEntry.callerName = cursor.getString(cursor.getColumnIndex("contactName"));
						selectedEntry.timesCalled = (cursor.getInt(cursor.getColumnIndex("noOfTimes"))) + "";
						selectedEntry.flag = (cursor.getInt(cursor.getColumnIndex("flag"))) + "";
						selectedEntry.spokeTime = cursor.getString(cursor.getColumnIndex("spokeTime"));
						// lastCalledTime is stored as epoch milliseconds and is shown as a date
						// with 12-hour time and an AM/PM marker.
						selectedEntry.lastCalledTime = new SimpleDateFormat("yyyy-MM-dd hh:mm a").format(new Date(cursor.getLong(cursor.getColumnIndex("lastCalledTime"))));
						entries.add(selectedEntry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
		} catch (SQLiteException e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	@Override
	public final void onAction() {
		MainPagerAdapter.instance.notifyDataSetChanged();
	}

	/**
	 * Loads pageSize rows starting at offset, newest _id first; offset 20 with pageSize 10 yields
	 * the 21st to 30th newest rows. totalTime comes from the latest child_contacts_log row for the
	 * same contact_id.
	 */
	public final void loadPage(long offset) {
		dbHelper.lastQuery = "select m.* , ( select c.totalTime from child_contacts_log c where c.contact_id = m.contact_id ORDER BY time DESC LIMIT 1 ) as totalTime from master_contacts_log m ORDER BY _id DESC LIMIT " + pageSize
				+ " OFFSET " + offset;
		dbHelper.open();
		loadEntries(dbHelper.runQuery(dbHelper.lastQuery));
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ContactPickListener, or attaching fails with a
			// ClassCastException naming the activity.
			listener = (ContactPickListener) activity;
		} catch (final ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
		}
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.callhistory_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// Publishes this instance through AppConfig so other code can reach it.
		AppConfig.callHistory = this;
		setHasOptionsMenu(true);
		preferenceValue = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance.getApplicationContext()).getString(AppConfig.userHostKey, "");
		View rootView = inflater.inflate(R.layout.activity_listview, container, false);
		listView = (ListView) rootView.findViewById(R.id.list_view);
		dbHelper = new CallLogHelper(MainActivity.instance);
		// The first page must already be in entries, because both adapters are built over that
		// same list. A view built again for this fragment starts from the first page.
		entries.clear();
		offset = 0;
		loadPage(offset);

		listView.setDivider(new ColorDrawable(MainActivity.instance.getApplicationContext().getResources().getColor(R.color.barLightColor)));
		listView.setDividerHeight(1);
		adapter = new CallLogAdapter(MainActivity.instance, entries, listener);
		// Built over the same entries list but not attached to listView here.
		callLogAdapter = new ChildCallLogAdapter(MainActivity.instance, entries);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(Color.rgb(36, 33, 32));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
				selectedEntry = (SessionInfo) listView.getItemAtPosition(position);
				String number = selectedEntry.number;

				// Exceptions thrown by the listener are swallowed, so a failing pick does not
				// crash the list.
				try {
					listener.onNumberChosen(number);
				} catch (Exception e) {
				}
			}
		});
		// Count all logged contacts so paging stops once everything is loaded
		dbHelper.lastQuery = "select count(*) from master_contacts_log";
		dbHelper.open();
		Cursor cursor = dbHelper.runQuery(dbHelper.lastQuery);
		cursor.moveToFirst();
		totalCount = cursor.getInt(0);
		cursor.close();
		dbHelper.database.close();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScroll(final AbsListView view, int first, int visibleItem, int total) {
				// Loads the next page when the table still has rows not in the list, the last
				// visible row is the last loaded one, and the list is within scrollThreshold. With
				// totalCount 45, total 10, first 4 and visibleItem 6, 4 + 6 >= 10, so offset
				// becomes 10 and rows 11 to 20 are appended.
				if (totalCount > total && first + visibleItem >= total && total <= scrollThreshold) {
					offset += pageSize;
					loadPage(offset);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public final void onScrollStateChanged(final AbsListView view, int state) {
			}
		});
		return rootView;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Deletes every row of both log tables, then resets the list, count and offset so paging
		// starts again from the top.
		if (item.getItemId() == R.id.action_clear) {
			entries.clear();
			dbHelper.open();
			dbHelper.deleteRows("master_contacts_log");
			dbHelper.deleteRows("child_contacts_log");
			dbHelper.database.close();
			totalCount = 0;
			offset = 0;
			adapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}
}
