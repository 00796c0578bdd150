/*
 * Robolectric tests that drive the app through the Phone harness. Each test logs in and first
 * waits until the main screen reports "Registered". It then dials from the dialpad and checks the
 * call screen, the requests recorded by the harness, the ongoing notification, the call log table
 * and the History page. The tests match request strings such as "INVITE <number> ..." and "BYE
 * <number> alice" against phone.requests(). In these tests 5551234 and 5557777 connect, while
 * 5550001 ends with "Not Found".
 */
package com.imoplushd.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsafen.account.CallLogHelper;
import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.NotificationReceiverActivity;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private Phone phone;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        phone = new Phone();
        main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        // Every test depends on this wait: dialling before registration has answered would not
        // reach the server the same way.
        phone.settle(() -> "Registered".equals(Phone.status()));
    }

    private EditText dialField() {
        // The dial field is read from AppConfig.mainView, the dialpad page's view, not from the
        // activity's own layout.
        return (EditText) AppConfig.mainView.findViewById(R.id.dailedNumber);
    }

    private CallLandingActivity dial(String number) {
        dialField().setText(number);
        AppConfig.mainView.findViewById(R.id.phone_dial).performClick();
        // Pressing dial opens CallLandingActivity; the helper returns that new screen so tests can
        // read its status.
        return phone.waitFor(CallLandingActivity.class);
    }

    private static String callStatus(CallLandingActivity call) {
        return ((TextView) call.findViewById(R.id.call_status)).getText().toString();
    }

    /** Dials the number, waits until the call connects, then ends it. */
    private void callAndHangUp(String number) {
        CallLandingActivity call = dial(number);
        phone.settle(() -> "Connected".equals(callStatus(call)));
        call.onCallEnd(null);
        // Hanging up counts as done only once a BYE for the number has been recorded, so the next
        // step sees the call as ended.
        phone.settle(() -> serverGot("BYE " + number + " alice"));
    }

    /** Opens the History page and returns its list. */
    private ListView history() {
        // Page index 2 is History. Its list is read only after AppConfig.callHistory and its view
        // have been set.
        MainActivity.viewPager.setCurrentItem(2);
        phone.settle(() -> AppConfig.callHistory != null && AppConfig.callHistory.getView() != null);
        return (ListView) AppConfig.callHistory.getView().findViewById(R.id.list_view);
    }

    private boolean serverGot(String request) {
        return phone.requests().contains(request);
    }

    private int loggedCalls(String number) {
        CallLogHelper db = new CallLogHelper(phone.app);
        db.open();
        // Counts the rows in master_contacts_log whose contact_id is the number; the tests expect
        // one new row per call.
        Cursor c = db.runQuery("select count(*) from master_contacts_log where contact_id='" + number + "'");
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void knownNumberConnectsAndEndCallHangsUp() {
        CallLandingActivity call = dial("5551234");
        // The latest wake lock after dialling is taken to be the proximity lock. It must be held
        // during the call and released once the call screen is destroyed, which the end of this
        // test checks.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());
        assertEquals("Alice Smith", ((TextView) call.findViewById(R.id.caller_name)).getText().toString());
        phone.settle(() -> "Connected".equals(callStatus(call)));
        // The INVITE carries the number and the login's account values, in the order the harness
        // records them.
        assertTrue(serverGot("INVITE 5551234 alice secret 310123"));

        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
        // The first notification is expected to be ongoing, with a first action titled "Hang Up";
        // notificationHangUpEndsTheCall fires that action.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Hang Up", ongoing.actions[0].title.toString());

        call.findViewById(R.id.call_mute).performClick();
        // Mute swaps the button to the mic-disabled drawable.
        assertEquals(R.drawable.ic_mic_disable, shadowOf(((android.widget.ImageButton) call.findViewById(R.id.call_mute)).getDrawable()).getCreatedFromResId());

        call.findViewById(R.id.call_loud).performClick();
        assertTrue(((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        call.findViewById(R.id.call_bluetooth).performClick();
        // Under Robolectric no Bluetooth headset is connected, so the button only shows this
        // toast.
        assertEquals("Bluetooth Headset Not Connected", ShadowToast.getTextOfLatestToast());

        call.findViewById(R.id.call_keypad).performClick();
        assertEquals(View.VISIBLE, call.findViewById(R.id.Num_layout).getVisibility());
        // A key on the in-call keypad writes into the keypad's own field and must also send a DTMF
        // request for that digit.
        call.findViewById(R.id.Num_layout).findViewById(R.id.num_five).performClick();
        assertEquals("5", ((TextView) call.findViewById(R.id.Num_layout).findViewById(R.id.dailedNumber)).getText().toString());
        phone.settle(() -> serverGot("DTMF 5551234 5"));

        call.onSettingsPad(null);
        Dialog booster = ShadowDialog.getLatestDialog();
        booster.findViewById(R.id.checkbox_MicBooster).performClick();
        assertTrue(((CheckBox) booster.findViewById(R.id.checkbox_MicBooster)).isChecked());
        SeekBar mic = (SeekBar) booster.findViewById(R.id.seek_volume);
        // The seek bar value is handed over by calling the listener's onStopTrackingTouch, as
        // lifting a finger would. After that the preferences hold the booster flag and "500" as a
        // string, and volumeScale is 1.5.
        mic.setProgress(500);
        shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
        assertTrue(prefs.getBoolean(AppConfig.volBoosterKey, false));
        assertEquals("500", prefs.getString(AppConfig.micVolumeKey, null));
        assertEquals(1.5, AppConfig.volumeScale, 1e-9);

        call.onCallEnd(null);
        phone.settle(() -> serverGot("BYE 5551234 alice"));
        assertTrue(call.isFinishing());
        // Ending the call must also switch the speaker off again.
        assertTrue(!((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertEquals(1, loggedCalls("5551234"));
        // The proximity lock is checked only after the call screen is destroyed, because the
        // release happens on teardown rather than when the call ends.
        phone.settle(call::isDestroyed);
        assertFalse(proximity.isHeld());
    }

    @Test
    public void callBeforeTheServiceConnectsEndsAtOnce() {
        AppConfig.sipClient = null; // the main screen's binding has not connected yet
        CallLandingActivity call = dial("5551234");
        // With no client the call screen must show "Service Unavailable" and finish, and no INVITE
        // may appear among the recorded requests.
        assertEquals("Service Unavailable", ShadowToast.getTextOfLatestToast());
        assertTrue(call.isFinishing());
        assertFalse(phone.requests().stream().anyMatch(r -> r.startsWith("INVITE")));
    }

    @Test
    public void unknownNumberEndsWithItsStatus() {
        CallLandingActivity call = dial("5550001");
        // The test waits until the "Not Found" status is shown and the screen is finishing. The
        // failed call must still add one log row.
        phone.settle(() -> "Not Found".equals(callStatus(call)) && call.isFinishing());
        assertEquals(1, loggedCalls("5550001"));
    }

    @Test
    public void notificationHangUpEndsTheCall() {
        CallLandingActivity call = dial("5557777");
        phone.settle(() -> "Connected".equals(callStatus(call)));
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
        // Starts the saved intent of the notification's first action. That opens
        // NotificationReceiverActivity, which ends the call through
        // CallLandingActivity.activeInstance when the call screen is active.
        main.startActivity(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent());
        phone.waitFor(NotificationReceiverActivity.class);
        phone.settle(() -> serverGot("BYE 5557777 alice"));
        assertTrue(call.isFinishing());
    }

    @Test
    public void tappingTheOngoingNotificationCallsNoMore() {
        CallLandingActivity call = dial("5557777");
        phone.settle(() -> "Connected".equals(callStatus(call)));
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starts the notification's content intent. The call screen this opens is expected to be
        // destroyed at once and LoginActivity to follow. The final count proves that only one
        // INVITE was ever sent for the number, so the tap did not redial.
        main.startActivity(shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent());
        CallLandingActivity tapped = phone.waitFor(CallLandingActivity.class);
        assertTrue(tapped.isDestroyed());
        phone.waitFor(com.selsafen.ui2.LoginActivity.class);
        call.onCallEnd(null);
        phone.settle(() -> serverGot("BYE 5557777 alice"));
        assertEquals(1, phone.requests().stream().filter(r -> r.startsWith("INVITE 5557777")).count());
    }

    @Test
    public void historyListsCallsNewestFirstAndRedials() {
        callAndHangUp("5551234");
        callAndHangUp("5557777");

        ListView history = history();
        assertEquals(2, history.getCount());
        // Newest first: 5557777 was called last, so it is at position 0.
        assertEquals("5557777", ((com.selsafen.ui2.model.SessionInfo) history.getItemAtPosition(0)).number);
        View newest = history.getAdapter().getView(0, null, history);
        // The row name is expected to begin with the contact name for the number.
        assertTrue(((TextView) newest.findViewById(R.id.name)).getText().toString().startsWith("Bob Jones"));
        // Phone.cursorLeftOpen must report false for CallLogAdapter.loadContactImage after the row
        // has been built.
        assertFalse(Phone.cursorLeftOpen("com.selsafen.ui2.adapter.CallLogAdapter.loadContactImage"));

        // Position 1 is the older call, 5551234, and clicking it must open a call screen that
        // redials that number.
        history.performItemClick(null, 1, 1);
        CallLandingActivity redial = phone.waitFor(CallLandingActivity.class);
        assertEquals("5551234", ((TextView) redial.findViewById(R.id.caller_number)).getText().toString());
    }

    @Test
    public void historyShowsEachCallOnceOnEveryVisit() {
        callAndHangUp("5551234");
        assertEquals(1, history().getCount());
        // Leaving the History page and coming back must show the same single entry, not a second
        // copy.
        MainActivity.viewPager.setCurrentItem(0);
        phone.settle(() -> true);
        ListView list = history();
        assertEquals(1, list.getCount());

        list.performItemClick(null, 0, 0);
        CallLandingActivity redial = phone.waitFor(CallLandingActivity.class);
        phone.settle(() -> "Connected".equals(callStatus(redial)));
        redial.onCallEnd(null);
        phone.settle(() -> redial.isDestroyed());
        // The redial adds a second log row and a second history entry.
        assertEquals(2, loggedCalls("5551234"));
        assertEquals(2, history().getCount());
    }

    @Test
    public void emptyFieldRecallsTheLastNumber() {
        callAndHangUp("5551234");

        dialField().setText("");
        AppConfig.mainView.findViewById(R.id.phone_dial).performClick();
        // With the field empty, the dial press fills in the last number called; the field is read
        // straight after the click.
        assertEquals("5551234", dialField().getText().toString());
        assertFalse(Phone.cursorLeftOpen("com.selsafen.account.CallLogHelper.readLastContactId"));
    }

    @Test
    public void historyPagesAndClears() {
        CallLogHelper db = new CallLogHelper(phone.app);
        db.open();
        // Twelve rows get lastCalledTime 0 to 11000. For i = 11 the number is "55500" + 21 =
        // "5550021", the newest row, which must head the list.
        for (int i = 0; i < 12; i++) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("contact_id", "55500" + (10 + i));
            row.put("flag", 1);
            row.put("noOfTimes", 1);
            row.put("lastCalledTime", 1000L * i);
            db.insertRow("master_contacts_log", row);
        }
        ListView history = history();
        // The first page shows only 10 of the 12 rows.
        assertEquals(10, history.getCount());
        assertEquals("5550021", ((com.selsafen.ui2.model.SessionInfo) history.getItemAtPosition(0)).number);
        // A scroll reporting first item 0, 10 visible and 10 in total means the end has been
        // reached, which loads the remaining 2 rows.
        shadowOf(history).getOnScrollListener().onScroll(history, 0, 10, 10);
        assertEquals(12, history.getCount());

        // The clear menu item must empty both the list and the log table.
        AppConfig.callHistory.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear));
        assertEquals(0, history.getCount());
        assertEquals(0, loggedCalls("5550021"));
    }
}
