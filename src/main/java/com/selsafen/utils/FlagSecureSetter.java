package com.selsafen.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Marks the window secure, so the call screen is kept out of screenshots and the recents preview.
 */
public final class FlagSecureSetter implements ActivityModifier {
    @Override
    public void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
