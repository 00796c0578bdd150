package com.selsafen.ui2.listener;

import android.view.View;

/**
 * Interface used for refresh Balance , show Status , number click
 * 
 * 
 *
 */
public interface DialerListener {
	void refreshBalance();
	void showStatus(String result);
	/**
	 * The pressed button's view id selects the character that is inserted.
	 */
	void numberOnClick(View v);
}
