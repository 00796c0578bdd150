/*
 * Binds a contacts cursor to list rows that show a name, a second text view and a photo, and
 * offers alphabet sections for fast scrolling. Names are highlighted where they contain the search
 * text held in the static ContactsListFragment.query. Photos come from ImageLoader's memory cache
 * when present. Otherwise they come from a BitmapWorkerTask started for the row's ImageView, or
 * from a generated name bitmap when the contact has no photo data. Cursor columns are read by
 * index (2 is the name, 3 the photo data, 4 the indexer's column), and swapCursor keeps the
 * indexer on the same cursor as the adapter.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.imoplushd.demo.R;
import com.selsafen.ui2.contacts.ContactsListFragment;
import com.selsafen.ui2.images.ImageCache;
import com.selsafen.ui2.images.ImageLoader;
import com.selsafen.utils.MiscUtils;

import java.util.Locale;

public final class ContactsAdapter extends android.support.v4.widget.CursorAdapter
		implements SectionIndexer {

	ImageLoader imageLoader;
	private LayoutInflater inflater;
	private AlphabetIndexer indexer;
	private TextAppearanceSpan highlightSpan;

	public ContactsAdapter(Context context, ImageLoader loader) {
		// The adapter starts with no cursor and flags 0; rows appear only once a cursor arrives
		// through swapCursor.
		super(context, null, 0);
		this.imageLoader = loader;
		inflater = LayoutInflater.from(context);
		String alphabet = context.getString(R.string.alphabet);
		// Sections are built from column 4 of the cursor, using the letters in the alphabet string
		// resource.
		indexer = new AlphabetIndexer(null, 4, alphabet);
		highlightSpan = new TextAppearanceSpan(context,
				R.style.searchTextHiglight);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		final String photoData = cursor.getString(3);
		String name = cursor.getString(2);
		// The match is found case-insensitively. For example, name "Maria Lopez" with query "lop"
		// gives start 6, so characters 6 to 9 are highlighted.
		int start = -1;
		if (!TextUtils.isEmpty(ContactsListFragment.query)) {
			start = name.toLowerCase(Locale.getDefault()).indexOf(
					ContactsListFragment.query.toLowerCase(Locale.getDefault()));
		}

		// With no match, the second text view shows only while a query is active. When the name
		// matches, it is hidden.
		if (start == -1) {
			holder.nameView.setText(name);
			if (TextUtils.isEmpty(ContactsListFragment.query)) {
				holder.numberView.setVisibility(View.GONE);
			} else {
				holder.numberView.setVisibility(View.VISIBLE);
			}
		} else {
			final SpannableString hightlighted = new SpannableString(name);
			hightlighted.setSpan(highlightSpan, start, start
					+ ContactsListFragment.query.length(), 0);
			holder.nameView.setText(hightlighted);
			holder.numberView.setVisibility(View.GONE);
		}
		ImageView photoView = holder.photoView;
		if (photoData == null) {
			photoView.setImageBitmap(MiscUtils.createNameBitmap(context, name));
		} else {
			// look for the photo in the memory cache first
			Bitmap bitmap = null;
			if (imageLoader.imageCache != null) {
				ImageCache cache = imageLoader.imageCache;
				// The photo data string itself is the cache key.
				String key = String.valueOf(photoData);
				if (cache.memoryCache != null) {
					bitmap = cache.memoryCache.get(key);
				}
			}
			if (bitmap != null) {
				photoView.setImageBitmap(bitmap);
			} else {
				// keep a running load for the same photo, cancel one for another photo
				ImageLoader.BitmapWorkerTask runningTask = ImageLoader
						.getBitmapWorkerTask(photoView);
				boolean startTask = true;
				if (runningTask != null) {
					Object data = ImageLoader.BitmapWorkerTask.getData(runningTask);
					if (data != null && data.equals(photoData)) {
						startTask = false;
					} else {
						runningTask.cancel(true);
					}
				}
				if (startTask) {
					// The task is wrapped in an AsyncDrawable built with loadingBitmap and set on
					// the view before it starts, then executed with the photo data.
					ImageLoader.BitmapWorkerTask task = imageLoader.new BitmapWorkerTask(
							photoView);
					photoView.setImageDrawable(new ImageLoader.AsyncDrawable(
							imageLoader.resources, imageLoader.loadingBitmap, task));
					task.execute(photoData);
				}
			}
		}
	}

	@Override
	public int getCount() {
		// A null cursor counts as zero rows instead of reaching the superclass.
		return getCursor() == null ? 0 : super.getCount();
	}

	@Override
	public int getPositionForSection(int section) {
		// With no cursor every section maps to position 0, and every position to section 0 below.
		return getCursor() == null ? 0 : indexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return getCursor() == null ? 0 : indexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = inflater.inflate(R.layout.contact_list_item, parent,
				false);
		final ViewHolder holder = new ViewHolder();
		holder.nameView = (TextView) view.findViewById(android.R.id.text1);
		holder.numberView = (TextView) view.findViewById(android.R.id.text2);
		holder.photoView = (ImageView) view.findViewById(android.R.id.icon);
		view.setTag(holder);
		return view;
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The indexer gets the new cursor in the same call as the adapter, so sections and rows
		// always come from the same data. The old cursor is returned, not closed.
		indexer.setCursor(newCursor);
		return super.swapCursor(newCursor);
	}

	private final class ViewHolder {
		TextView nameView;
		TextView numberView;
		ImageView photoView;
	}
}
