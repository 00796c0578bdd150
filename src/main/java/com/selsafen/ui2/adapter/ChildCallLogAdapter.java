/*
 * Fills each row from the SessionInfo at the same position, inflating a fresh row every time. One
 * text view shows the number. The other shows the spoke time and the last call time joined by a
 * tab.
 */
package com.selsafen.ui2.adapter;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.imoplushd.demo.R;
import com.selsafen.ui2.model.SessionInfo;

import java.util.ArrayList;

public final class ChildCallLogAdapter extends ArrayAdapter<String> {
	private final Context context;
	ArrayList<SessionInfo> items;

	public ChildCallLogAdapter(Context context, ArrayList itemname) {
		// The layout given to super differs from the one getView inflates. Because getView is
		// overridden, rows always come from activity_child_callloglist.
		super(context, R.layout.activity_callloglist, itemname);
		this.context = context;
		this.items = itemname;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.activity_child_callloglist,
				parent, false);

		TextView callTimeTxt = (TextView) rowView.findViewById(R.id.callTime);
		TextView callNumberTxt = (TextView) rowView
				.findViewById(R.id.callNumber);

		
		SessionInfo tempCall = items.get(position);
		// Only the number and the spoke time with the last call time are shown; no contact lookup
		// happens here.
		callNumberTxt.setText(tempCall.number);
		
		// Unlike the call log adapter, a missing spoke time is passed on unchanged, with no "0:0"
		// substitute.
		String spokeTime = tempCall.spokeTime;
		
		// The whole last call time gets the same three spans as in the other adapters: opposite
		// alignment, 70% size and dark gray.
		Spannable dateTime = new SpannableString(tempCall.lastCalledTime);
		dateTime.setSpan(
				new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), 0,
				dateTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dateTime.setSpan(new RelativeSizeSpan(0.7f), 0, dateTime.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		dateTime.setSpan(new ForegroundColorSpan(Color.DKGRAY), 0,
				dateTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Spoke time, then a tab, then the last call time in smaller dark gray text.
		callTimeTxt.setText(TextUtils.concat(spokeTime,
				"\t", dateTime));

		

		return rowView;
	}

}
