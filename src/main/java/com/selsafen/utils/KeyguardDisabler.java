package com.selsafen.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Lets the call screen show over the keyguard and dismiss it.
 */
public final class KeyguardDisabler implements ActivityModifier {
    @Override
    public void apply(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
}
