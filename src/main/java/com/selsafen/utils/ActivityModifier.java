package com.selsafen.utils;

import android.app.Activity;

/**
 * A change to an activity's window that the in-call screen makes when it opens.
 */
public interface ActivityModifier {
    void apply(Activity activity);
}
