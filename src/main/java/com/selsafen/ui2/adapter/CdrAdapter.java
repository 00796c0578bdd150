/*
 * Builds one row per CallDetail record, showing name, destination number, duration, charged amount
 * and contact photo. The duration arrives as a string of seconds and is shown as hh:mm:ss. The
 * amount is prefixed with a dollar sign and shortened. The photo comes from the contacts phone
 * lookup on the calling thread, with a bundled default image when no photo is found.
 */
package com.selsafen.ui2.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.selsafen.ui2.model.CallDetail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class CdrAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<CallDetail> items;

	/**
	 * The raw list must hold CallDetail objects, because getView reads items through the
	 * CallDetail-typed field.
	 */
	public CdrAdapter(Context context, ArrayList itemname) {
		super(context, R.layout.activity_cdrlist, itemname);
		this.context = context;
		this.items = itemname;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_cdrlist, parent,
				false);

		TextView nameTxt = (TextView) rowView.findViewById(R.id.name);
		TextView numberTxt = (TextView) rowView.findViewById(R.id.number);
		ImageView contactLogoImg = (ImageView) rowView.findViewById(R.id.contact_logo);
		TextView callAmt = (TextView) rowView.findViewById(R.id.call_amt);
		TextView callTime = (TextView) rowView.findViewById(R.id.call_sec);
		CallDetail tempCall = items.get(position);
		numberTxt.setText(tempCall.destinationNumber);
		nameTxt.setText(tempCall.name);

		// durationSeconds must be a decimal integer string; anything else makes parseInt throw.
		int seconds = Integer.parseInt(tempCall.durationSeconds);
		int h, m, s;
		// For example, 3725 seconds gives s=5, m=62%60=2 and h=1, shown as "01:02:05". Hours do
		// not wrap, so 90000 seconds shows "25:00:00", and %02d is only a minimum width, so 100
		// hours or more prints three digits.
		s = seconds % 60;
		m = (seconds / 60) % 60;
		h = (seconds / 60) / 60;

		Spannable time = new SpannableString(String.format("%02d", h) + ":"
				+ String.format("%02d", m) + ":" + String.format("%02d", s));
		time.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		time.setSpan(new RelativeSizeSpan(0.7f), 0, time.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		time.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0, time.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		callTime.setText(time);

		Spannable amount = new SpannableString(tempCall.amount);
		amount.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		amount.setSpan(new RelativeSizeSpan(0.7f), 0, amount.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		amount.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0,
				amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Shows at most the first six characters of the amount, e.g. "0.123456" becomes "$0.1234"
		// and "0.25" stays "$0.25".
		callAmt.setText(TextUtils.concat("$", amount.subSequence(0, Math.min(6, amount.length()))));

		contactLogoImg.setImageBitmap(loadContactPhoto(tempCall.destinationNumber));

		return rowView;
	}

	/**
	 * Uses the same phone lookup and photo decode as the call log adapter. When there is no match,
	 * no URI, or a decode failure, it returns the drawable named unknown instead of a letter tile.
	 */
	private Bitmap loadContactPhoto(String phone) {
		Cursor cont;
		ContentResolver cr = getContext().getApplicationContext()
				.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone));
		String[] phoneNumberProjection = { ContactsContract.PhoneLookup.PHOTO_URI };
		cont = cr.query(uri, phoneNumberProjection, null, null, null);
		if (cont.moveToFirst()) {
			String photo_uri = cont.getString(cont
					.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
			cont.close();
			if (photo_uri != null && !photo_uri.equals("")) {
				try {
					return MediaStore.Images.Media.getBitmap(cr,
							Uri.parse(photo_uri));
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} catch (Exception e) {
				}
			}
		}
		// no stored photo: fall back to the default image
		cont.close();
		// Decodes the fallback drawable again on every call, with no reuse between rows.
		return BitmapFactory.decodeResource(getContext().getResources(),
				R.drawable.unknown);
	}
}
