/*
 * Builds one row per SessionInfo in a call log list. The first line shows the caller name, a call
 * count when it is not 1, and the spoke time. The second line shows the number and the last call
 * time. Each call to getView inflates a new row and fills it from the item at that position. The
 * contact picture is fetched on the calling thread: the number is looked up in the contacts
 * provider and its stored photo is decoded, or else a letter tile is drawn from the name.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.imoplushd.demo.R;
import com.selsafen.ui2.listener.ContactPickListener;
import com.selsafen.ui2.model.SessionInfo;
import com.selsafen.utils.LetterTileDrawer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CallLogAdapter extends ArrayAdapter<String> {
	ContactPickListener controller;

	private final Context context;
	/**
	 * The same list that is handed to ArrayAdapter, so a position indexes both alike.
	 */
	ArrayList<SessionInfo> items;

	/**
	 * The raw list must hold SessionInfo objects, because getView reads items through the
	 * SessionInfo-typed field.
	 */
	public CallLogAdapter(Context context, ArrayList itemname,
			final ContactPickListener controller) {
		super(context, R.layout.activity_callloglist, itemname);
		this.controller = controller;
		this.context = context;
		this.items = itemname;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with false gives the row the parent's layout params without attaching it,
		// which the list does itself.
		View rowView = inflater.inflate(R.layout.activity_callloglist, parent,
				false);



		TextView nameTxt = (TextView) rowView.findViewById(R.id.name);
		TextView numberTxt = (TextView) rowView.findViewById(R.id.number);
		ImageView contactImage = (ImageView) rowView
				.findViewById(R.id.caller_image);
		ImageView callerImage = (ImageView) rowView.findViewById(R.id.calling_image);


		// position must be within items, which is the adapter's own list.
		SessionInfo tempCall = items.get(position);
		String targetinfo = "";
		// A number called once shows only the name; otherwise the count follows, e.g. "Name(3)".
		// timesCalled must not be null.
		if (!tempCall.timesCalled.equals("1")) {
			targetinfo = tempCall.callerName + "(" + tempCall.timesCalled + ")";

		} else {
			targetinfo = tempCall.callerName;
		}
		
		String spokeTime = tempCall.spokeTime;
		
		// A missing spoke time is shown as "0:0" so the row still gets time text.
		if(spokeTime==null) {
			spokeTime = "0:0";
		}
		// Each span covers the whole string, so the time is drawn at 70% size, in dark gray and
		// aligned to the opposite side.
		Spannable time = new SpannableString(spokeTime);
		time.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		time.setSpan(new RelativeSizeSpan(0.7f), 0, time.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		time.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, time.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// TextUtils.concat keeps the spans, so the spoke time appears smaller and dark gray after a
		// tab.
		nameTxt.setText(TextUtils.concat(targetinfo, "\t", time));
		
		// lastCalledTime must not be null.
		Spannable dateTime = new SpannableString(tempCall.lastCalledTime);
		dateTime.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				dateTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dateTime.setSpan(new RelativeSizeSpan(0.7f), 0, dateTime.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dateTime.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, dateTime.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		numberTxt.setText(TextUtils.concat(tempCall.number,
				"\t",dateTime));

		// The number is also the key of the contact lookup.
		contactImage.setImageBitmap(loadContactImage(tempCall.number,tempCall.callerName));

		return rowView;
	}

	/**
	 * Looks up the contact whose number matches phone and decodes the first match's photo URI
	 * through MediaStore. If there is no match, the URI is null or empty, or decoding throws, it
	 * instead draws a square letter tile of letter_tile_size pixels from callerName. Both the
	 * query and the decode run on the thread that called getView.
	 */
	private Bitmap loadContactImage(String phone, String callerName) {
		Cursor cont;
		ContentResolver cr = getContext().getApplicationContext()
				.getContentResolver();
		// Uri.encode turns the whole number, including characters such as '#' or spaces, into a
		// single path segment of the filter URI.
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		String[] phoneNumberProjection = { ContactsContract.PhoneLookup.PHOTO_URI};
		cont = cr.query(uri, phoneNumberProjection, null, null, null);
		// Only the first matching contact's photo is used.
		if (cont.moveToFirst()) {
			String photo_uri = cont.getString(cont
					.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
			cont.close();

			if (photo_uri != null && !photo_uri.equals("")) {
				// Every decoding failure is swallowed, so control falls through to the letter
				// tile.
				try {
					return MediaStore.Images.Media.getBitmap(cr,
							Uri.parse(photo_uri));
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}
		}
		// no stored photo: draw a letter tile from the caller's name
		cont.close();
		LetterTileDrawer letterTileDrawer = new LetterTileDrawer(context);
		// Math.floor returns a double, so the second argument is a string from "0.0" to "9.0",
		// e.g. "7.0". A new value is drawn each time a row is built, so it can differ between
		// redraws of the same caller.
		return letterTileDrawer.drawLetterTile(callerName,
				"" + Math.floor((Math.random() * 10)),
				context.getResources().getDimensionPixelSize(
						R.dimen.letter_tile_size),
				context.getResources().getDimensionPixelSize(
						R.dimen.letter_tile_size));
	}

}
