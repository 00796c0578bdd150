package com.selsafen.ui2.listener;

/**
 * Listener for a single action.
 */
public interface CallActionListener {
	/**
	 * Single callback with no arguments and no result.
	 */
	void onAction();
}
