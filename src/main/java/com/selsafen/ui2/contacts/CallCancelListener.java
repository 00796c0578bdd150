package com.selsafen.ui2.contacts;

import android.content.DialogInterface;

/**
 * if the user cancels the microphone access denied message
 * 
 *
 */
final class CallCancelListener implements DialogInterface.OnClickListener {

	final DialpadFragment fragment;

	CallCancelListener(DialpadFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Only dismisses; the number stays in the field and no call starts.
		dialog.dismiss();
	}
}
