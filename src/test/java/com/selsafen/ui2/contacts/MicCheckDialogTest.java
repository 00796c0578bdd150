/*
 * Tests the two listeners behind the dialog that a failed microphone check shows, after logging in
 * through Phone and finding the DialpadFragment. Cancel must close the dialog and start no
 * activity. Confirm must strip the dialed number, open CallLandingActivity and send an INVITE, and
 * ending that call must send a BYE.
 */
package com.selsafen.ui2.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.imoplushd.demo.Phone;
import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The buttons of the dialog that a failed microphone check shows (Robolectric's microphone always
 * records, so the check itself cannot fail here).
 */
@RunWith(RobolectricTestRunner.class)
public class MicCheckDialogTest {

    @Test
    public void cancelKeepsTheNumberAndProceedCalls() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        DialpadFragment pad = (DialpadFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialpadFragment).findFirst().get();
        // The space tests the stripping: the assertion below expects 5551234.
        AppConfig.dialedNumber = "555 1234";
        AlertDialog dialog = new AlertDialog.Builder(main).create();
        dialog.show();

        new CallCancelListener(pad).onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        new CallConfirmListener(pad).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5551234", AppConfig.dialedNumber);
        CallLandingActivity call = phone.waitFor(CallLandingActivity.class);
        // The request line holds callee, user, password and opcode, joined by spaces as the server
        // logs them.
        phone.settle(() -> phone.requests().contains("INVITE 5551234 alice secret 310123"));
        call.onCallEnd(null);
        phone.settle(() -> phone.requests().contains("BYE 5551234 alice"));
    }
}
