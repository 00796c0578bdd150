/*
 * Lists the device's visible contacts through a CursorLoader with id 1, optionally filtered by the
 * text typed into the action-bar search view. onCreate builds the photo ImageLoader and the
 * adapter, onActivityCreated attaches them and starts the loader, and each change of the search
 * text restarts that loader. The filter lives in the static query field and is also written to
 * saved state. Clicking a row hands the adapter's cursor, moved to that row, to the host's
 * ContactPickListener. Decoded photos go into an ImageCache held by a retained fragment, so it
 * outlives activity recreation.
 */
package com.selsafen.ui2.contacts;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.imoplushd.demo.R;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.adapter.ContactsAdapter;
import com.selsafen.ui2.images.ContactsQuery;
import com.selsafen.ui2.images.ImageCache;
import com.selsafen.ui2.images.ImageLoader;
import com.selsafen.ui2.listener.ContactPickListener;
import com.selsafen.utils.ContactPhotos;

public final class ContactsListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, MenuItemCompat.OnActionExpandListener, AdapterView.OnItemClickListener {

	/**
	 * Current filter text, or null for the full list; being static, it is shared by every instance
	 * of this fragment.
	 */
	public static String query;

	private ImageLoader imageLoader;
	private ContactsAdapter adapter;
	private ContactPickListener listener;
	private Menu menu;
	/**
	 * Restored from saved state; onActivityCreated starts the loader only while this is 0.
	 */
	private int selectedPosition = 0;
	/**
	 * When true, the search item is hidden as the menu is built.
	 */
	private boolean searchHidden = false;

	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader;
		if (id == 1) {
			Uri uri;
			if (query == null) {
				uri = ContactsQuery.CONTENT_URI;
			} else {
				uri = Uri.withAppendedPath(ContactsQuery.CONTENT_FILTER_URI, Uri.encode(query));
			}
			loader = new CursorLoader(getActivity(), uri, ContactsQuery.PROJECTION, ContactsQuery.SELECTION, null, ContactsQuery.SORT_ORDER);
		} else {
			loader = null;
		}
		return loader;
	}

	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 1) {
			// Drops the adapter's reference to the cursor the loader is about to close.
			adapter.swapCursor(null);
		}
	}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 1) {
			// swapCursor leaves closing the old cursor to the loader, which owns it.
			adapter.swapCursor(data);
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public final void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pause image loading while the list is flung
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					imageLoader.setPaused(true);
				} else {
					// Any other scroll state resumes loading and wakes background tasks waiting on
					// the pause lock.
					imageLoader.setPaused(false);
				}
			}

			@Override
			public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		if (selectedPosition == 0) {
			getLoaderManager().initLoader(1, null, this);
		}
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (ContactPickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener");
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		setHasOptionsMenu(true);
		if (null != savedInstanceState) {
			// The saved query replaces the static one only when saved state exists, and it is
			// saved only for a non-empty filter.
			query = savedInstanceState.getString("query");
			selectedPosition = savedInstanceState.getInt("com.example.android.contactslist.ui.SELECTED_ITEM", 0);
		}
		FragmentActivity fragmentActivity = getActivity();
		TypedValue typedValue = new TypedValue();
		fragmentActivity.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		DisplayMetrics metrics = new DisplayMetrics();
		fragmentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Photo size in pixels is the theme's preferred list item height, e.g. 64dp at density 2.0
		// gives 128.
		int imageSize = (int) typedValue.getDimension(metrics);
		imageLoader = new ImageLoader(fragmentActivity, imageSize) {
			@Override
			public final Bitmap processBitmap(Object data) {
				// Photo keys are Strings; each is loaded at imageSize through ContactPhotos with
				// this fragment's activity.
				return ContactPhotos.loadContactPhoto((String) data, this.imageSize, ContactsListFragment.this.getActivity());
			}
		};
		// Placeholder shown while a photo loads.
		imageLoader.loadingBitmap = BitmapFactory.decodeResource(imageLoader.resources, R.drawable.contact_icon);
		FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
		// The cache lives on a fragment with no UI that is found by tag, so a recreated activity
		// reuses the same cache; commitAllowingStateLoss lets the add go through even after state
		// was saved.
		ImageCache.RetainedCacheFragment retainedCacheFragment = (ImageCache.RetainedCacheFragment) supportFragmentManager.findFragmentByTag("ImageCache");
		if (null == retainedCacheFragment) {
			retainedCacheFragment = new ImageCache.RetainedCacheFragment();
			supportFragmentManager.beginTransaction().add(retainedCacheFragment, "ImageCache").commitAllowingStateLoss();
		}
		ImageCache imageCache = (ImageCache) retainedCacheFragment.imageCache;
		if (null == imageCache) {
			imageCache = new ImageCache();
			retainedCacheFragment.imageCache = imageCache;
		}
		imageLoader.imageCache = imageCache;
		adapter = new ContactsAdapter(getActivity(), imageLoader);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.menu = menu;
		inflater.inflate(R.menu.contact_menu, menu);

		MenuItem item = menu.findItem(R.id.menu_search);

		if (searchHidden) {
			item.setVisible(false);
		}

		// Before Honeycomb the search item gets no action view here, and onOptionsItemSelected
		// opens search instead.
		if (ContactPhotos.isHoneycombOrLater()) {
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = null;
			if (item != null) {
				searchView = (SearchView) MenuItemCompat.getActionView(item);
			}
			if (searchView != null) {
				searchView.setSearchableInfo(searchManager.getSearchableInfo(MainActivity.instance.getComponentName()));
			}
			if (item != null) {
				MenuItemCompat.setOnActionExpandListener(item, this);
				MenuItemCompat.setActionView(item, searchView);
			}

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public final boolean onQueryTextSubmit(String query) {
					return true;
				}

				@Override
				public final boolean onQueryTextChange(String newText) {
					// Empty text counts as no filter.
					final String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
					if (query == null && newFilter == null) {
						return true;
					}
					// No restart when the filter is unchanged; this also covers the saved query
					// being written back into the view further down, which fires this callback
					// with the same text.
					if (query != null && query.equals(newFilter)) {
						return true;
					}
					// Restarting loader 1 makes onCreateLoader build a new loader from the updated
					// query.
					query = newFilter;
					getLoaderManager().restartLoader(1, null, ContactsListFragment.this);
					return true;
				}
			});

			if (ContactPhotos.isIceCreamSandwichOrLater()) {
				MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}

			// After recreation with an active filter, the search view is expanded and refilled
			// with the previous text without submitting it.
			if (query != null) {
				if (ContactPhotos.isIceCreamSandwichOrLater()) {
					item.expandActionView();
				}
				searchView.setQuery(query, false);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_list_fragment, container, false);
	}

	@Override
	public final void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Moving the adapter's cursor to the clicked row lets the listener read that contact
		// straight from the cursor.
		Cursor c = adapter.getCursor();
		c.moveToPosition(position);
		listener.onContactSelected(c);
	}

	@Override
	public final boolean onMenuItemActionCollapse(MenuItem item) {
		// Checked rows belong to the filtered list, so they are cleared before the full list
		// returns.
		if (!TextUtils.isEmpty(query)) {
			getListView().clearChoices();
		}
		// Collapsing the search view removes the filter and reloads every contact; returning true
		// lets it collapse.
		query = null;
		getLoaderManager().restartLoader(1, null, this);
		return true;
	}

	@Override
	public final boolean onMenuItemActionExpand(MenuItem item) {
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_search:
				// On older versions the activity's search dialog opens; later versions handle the
				// tap through the action view.
				if (!ContactPhotos.isHoneycombOrLater()) {
					getActivity().onSearchRequested();
				}
				break;
			case R.id.menu_add_contact:
				// Opens the system contact editor for a new contact.
				startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Resumes image loading so no background task stays blocked while the fragment is paused.
		imageLoader.setPaused(false);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only for a non-empty filter, along with the checked list position that
		// onCreate restores.
		if (!TextUtils.isEmpty(query)) {
			outState.putString("query", query);
			outState.putInt("com.example.android.contactslist.ui.SELECTED_ITEM", getListView().getCheckedItemPosition());
		}
	}
}
