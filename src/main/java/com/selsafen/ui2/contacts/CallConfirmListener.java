/*
 * Handles the proceed button of the dialog DialpadFragment shows when the microphone test fails.
 * It closes the dialog and starts the call the same way DialpadFragment's normal path does: audio
 * goes to in-call mode and CallLandingActivity opens.
 */
package com.selsafen.ui2.contacts;

import android.content.DialogInterface;
import android.content.Intent;

import com.selsafen.audio.AudioStateHelper;
import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.generic.AppConfig;

/**
 * Proceed even if the MiC access denied
 *
 */
final class CallConfirmListener implements DialogInterface.OnClickListener {

    final DialpadFragment fragment;

    CallConfirmListener(DialpadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        try {
            AudioStateHelper.setInCallMode();
            // Strips all whitespace, so '555 123 4567' becomes '5551234567' before the call screen
            // reads AppConfig.dialedNumber.
            AppConfig.dialedNumber = AppConfig.dialedNumber.replaceAll("\\s", "");
            final Intent i = new Intent(fragment.getActivity(), CallLandingActivity.class);
            fragment.getActivity().startActivity(i);
        } catch (Exception e) {
        }
    }
}
