/*
 * Callbacks for a picked contact row or a directly chosen number.
 */
package com.selsafen.ui2.listener;

import android.database.Cursor;

public interface ContactPickListener {
	 void onContactSelected(Cursor cur);
	 void onNumberChosen(String number);
}
