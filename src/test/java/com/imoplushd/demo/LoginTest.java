/*
 * Drives the login screen through Phone, which runs the operator server, the contacts provider and
 * the SIP service, and checks what the app does with each login outcome: form checks, a refused or
 * unanswered opcode, fallback to the secondary server, a wrong password, and auto-login on a
 * second launch. Each test builds a new Phone, which resets the app's static server settings, so a
 * test that moves AppConfig.primaryServer or secondaryServer must do it after that constructor and
 * before launch. Results are read from the latest dialog or toast, preferences, the call-log
 * database and the dialpad status line, and asynchronous results are awaited with settle.
 */
package com.imoplushd.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import com.fenvovan.service.SipService;
import com.selsafen.account.CallLogHelper;
import com.selsafen.ui2.LoginActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sip.service.aidl.ISipService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Returns the latest dialog's message, or null if no dialog has been shown; the cast expects
     * that dialog to be an android.app.AlertDialog.
     */
    private static String dialogMessage() {
        return ShadowAlertDialog.getLatestDialog() == null ? null
                : org.robolectric.Shadows.shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void formChecksItsFieldsBeforeAsking() throws Exception {
        Phone phone = new Phone();
        LoginActivity login = phone.launch();

        // The opcode is checked first: with every field empty, the dialog asks for the opcode, not
        // the credentials.
        login.findViewById(R.id.opButton).performClick();
        assertEquals("Please enter opcode !", dialogMessage());

        // With opcode and user filled but the password empty, the second check fires, so the
        // checks run opcode first and credentials after.
        Phone.type(login, R.id.opTxt, Phone.OPCODE);
        Phone.type(login, R.id.username, Phone.USER);
        login.findViewById(R.id.opButton).performClick();
        assertEquals("Please enter credentials !", dialogMessage());

        // register is called directly with a null view; only the toast it raises is checked.
        login.register(null);
        assertEquals("We Will Activate Soon !", ShadowToast.getTextOfLatestToast());

        // The show-password toggle must switch the field to the combined flags TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
        login.findViewById(R.id.showpassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) login.findViewById(R.id.password)).getInputType());
    }

    @Test
    public void closedLoginScreenLetsGoOfTheServiceItLost() throws Exception {
        Phone phone = new Phone();
        LoginActivity login = phone.launch();
        // the service's process dies while the login screen is up
        shadowOf(phone.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(phone.app, SipService.class));
        // After the disconnect, leaving the screen must still unbind it and unregister its
        // receiver; waiting for isDestroyed matters because settle is where finishing activities
        // get paused, stopped and destroyed.
        login.onBackPressed();
        phone.settle(login::isDestroyed);
        assertTrue(shadowOf(phone.app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(phone.app).getReceiversForIntent(new Intent(AppConfig.mainCallReceiverAction)).isEmpty());
    }

    @Test
    public void lateAnswerWithTheNetworkDownIsShownWithoutASubmit() throws Exception {
        Phone phone = new Phone();
        LoginActivity login = phone.launch();
        // A null active network makes the device look offline when the late answer below is
        // handled.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // the answer to a request that a login screen closed since then had made: none came
        ISipService.Stub.asInterface(phone.sipService.onBind(null)).fetch("127.0.0.1:5009", "310123");
        // The offline toast must appear although this screen submitted nothing, and the screen
        // must stay open; settle keeps stepping the SIP thread until the toast shows or 30 seconds
        // pass.
        phone.settle(() -> "Please Check your Internet Connection".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void knownOpcodeLogsInAndRegisters() throws Exception {
        Phone phone = new Phone();
        // login returns only after the app asks for MainActivity, so reaching the next line means
        // the form was accepted.
        Activity main = phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        assertTrue(main instanceof MainActivity);

        // The provisioning answer for the opcode must be saved in default preferences: host, port,
        // header text, balance URL, RTP mode and ptime.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        assertEquals("127.0.0.1", prefs.getString(AppConfig.userHostKey, null));
        assertEquals("5070", prefs.getString(AppConfig.portKey, null));
        assertEquals("Demo Telecom", prefs.getString(AppConfig.headerTextKey, null));
        assertEquals("http://127.0.0.1:8082/balance", prefs.getString(AppConfig.balanceUrlKey, null));
        assertEquals("1", prefs.getString(AppConfig.rtpModeKey, null));
        assertEquals("20", prefs.getString(AppConfig.ptimeKey, null));

        CallLogHelper db = new CallLogHelper(phone.app);
        db.open();
        // The opcode row is read through the app's own helper; right after login its serverSent
        // column must still be 'pending'.
        Cursor pending = db.runQuery("select serverSent from opcode where opcode='310123'");
        assertTrue(pending.moveToFirst());
        assertEquals("pending", pending.getString(0));

        // Registration is asynchronous, so the status line is polled until it reads Registered.
        phone.settle(() -> "Registered".equals(Phone.status()));
    }

    /**
     * Fills all three fields and presses submit without waiting; each caller settles for the
     * outcome it expects.
     */
    private static void submit(LoginActivity login, String opcode, String user, String password) {
        Phone.type(login, R.id.opTxt, opcode);
        Phone.type(login, R.id.username, user);
        Phone.type(login, R.id.password, password);
        login.findViewById(R.id.opButton).performClick();
    }

    @Test
    public void unknownOpcodeIsRefused() throws Exception {
        Phone phone = new Phone();
        LoginActivity login = phone.launch();
        submit(login, "999", Phone.USER, Phone.PASSWORD);
        // An unknown opcode gives a toast, keeps the screen open and leaves auto-login off; the
        // default passed is true, so only a stored false passes.
        phone.settle(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(AppConfig.autoLoginKey, true));
    }

    @Test
    public void silentPrimaryFallsBackToSecondary() throws Exception {
        Phone phone = new Phone();
        // Only the primary is moved off the provisioning port; the secondary keeps it, so login
        // must still reach MainActivity through the secondary.
        AppConfig.primaryServer = "127.0.0.1:5009";
        LoginActivity login = phone.launch();
        submit(login, Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        assertTrue(phone.waitFor(MainActivity.class) instanceof MainActivity);
    }

    @Test
    public void noServerAnsweringIsServiceUnavailable() throws Exception {
        Phone phone = new Phone();
        AppConfig.primaryServer = "127.0.0.1:5009";
        // With both servers moved off the provisioning port, the test expects neither to answer, a
        // Service Unavailable toast, and the login screen left open.
        AppConfig.secondaryServer = "127.0.0.1:5008";
        LoginActivity login = phone.launch();
        submit(login, Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        phone.settle(() -> "Service Unavailable".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsRegistrationFailure() throws Exception {
        Phone phone = new Phone();
        // A wrong password still reaches the main screen; the failure shows only in the status
        // line once registration is refused.
        phone.login(Phone.OPCODE, Phone.USER, "wrong");
        phone.settle(() -> "password wrong".equals(Phone.status()));
    }

    @Test
    public void autoLoginGoesStraightToMainAndRegisters() throws Exception {
        Phone phone = new Phone();
        phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        phone.settle(() -> "Registered".equals(Phone.status()));
        // Counts the requests so far, so that only the registration sent after the relaunch is
        // checked.
        int registrations = phone.requests().size();

        LoginActivity again = phone.launch();
        // With auto-login stored by the first login, the relaunched login screen finishes itself
        // and asks for MainActivity without the form.
        assertTrue(again.isFinishing());
        phone.waitFor(MainActivity.class);
        phone.settle(() -> phone.requests().size() > registrations);
        // The first request after the relaunch must be a REGISTER built from the saved credentials
        // and settings; echo=0 holds while no echo canceller has been chosen.
        assertEquals("REGISTER alice secret 310123 imoplushd-demo ptime=20 rtp=1 echo=0", phone.requests().get(registrations));
        phone.settle(() -> "Registered".equals(Phone.status()));
    }
}
