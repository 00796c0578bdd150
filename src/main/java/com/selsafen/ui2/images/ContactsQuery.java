/*
 * Holds the constants for the contact list's CursorLoader, choosing column names by platform
 * version through ContactPhotos.isHoneycombOrLater.
 */
package com.selsafen.ui2.images;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;

import com.selsafen.utils.ContactPhotos;

public interface ContactsQuery {

	Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	Uri CONTENT_FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

	/**
	 * Keeps only contacts that have a non-empty display name and belong to a visible group.
	 */
	@SuppressLint("InlinedApi")
	static final String SELECTION = ContactPhotos.isHoneycombOrLater() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
			+ "<>''"
			+ " AND "
			+ ContactsContract.Contacts.IN_VISIBLE_GROUP
			+ "=1"
			: ContactsContract.Contacts.DISPLAY_NAME
					+ "<>''"
					+ " AND "
					+ ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";

	@SuppressLint("InlinedApi")
	static final String SORT_ORDER = ContactPhotos.isHoneycombOrLater() ? ContactsContract.Contacts.SORT_KEY_PRIMARY
			: ContactsContract.Contacts.DISPLAY_NAME;

	/**
	 * Column order is id, lookup key, display name, photo thumbnail URI (the id again on older
	 * versions) and sort key.
	 */
	@SuppressLint("InlinedApi")
	static final String[] PROJECTION = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.LOOKUP_KEY,
			ContactPhotos.isHoneycombOrLater() ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
					: ContactsContract.Contacts.DISPLAY_NAME,

			ContactPhotos.isHoneycombOrLater() ? ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
					: ContactsContract.Contacts._ID,
			SORT_ORDER, };

}
