/*
 * Logs in through Phone and opens each secondary screen from the main menu: call records,
 * settings, colour chooser and about. open selects a menu item on MainActivity and waits until the
 * app asks for the expected activity, which Phone then starts and returns. The call-record tests
 * vary the password or the saved host to get a full, empty or unreachable list. The settings test
 * follows a new echo canceller value into the next REGISTER request, and the colour test checks
 * that a choice is saved, survives reopening and can be reset.
 */
package com.imoplushd.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selsafen.colorchooser.ColorItem;
import com.selsafen.ui2.AboutActivity;
import com.selsafen.ui2.ColorChooserActivity;
import com.selsafen.ui2.ListCDR;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.utils.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The cast to T holds because waitFor waits for an activity of that class and then starts the
     * requested activity.
     */
    private <T extends android.app.Activity> T open(Phone phone, MainActivity main, int item, Class<T> screen) {
        main.onOptionsItemSelected(new RoboMenuItem(item));
        return phone.waitFor(screen);
    }

    /**
     * Reads the text of a TextView inside a row or window by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void callRecordsListTheServersCalls() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        ListCDR records = open(phone, main, R.id.action_call_records, ListCDR.class);
        ListView list = (ListView) records.findViewById(R.id.list_view);
        // A set adapter is taken as the sign that the records have loaded.
        phone.settle(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("5551234", text(first, R.id.number));
        assertEquals("Alice Smith", text(first, R.id.name));
        // Durations are expected as hh:mm:ss and amounts with a dollar sign, keeping their own
        // digits: $0.1234 for the first call, $1.5 for the second.
        assertEquals("00:01:15", text(first, R.id.call_sec));
        assertEquals("$0.1234", text(first, R.id.call_amt));
        assertEquals("$1.5", text(list.getAdapter().getView(1, null, list), R.id.call_amt));
        // cursorLeftOpen scans Robolectric's close-guard errors for a Cursor.close warning whose
        // stack includes the named method; false means the photo lookup closed its cursor.
        assertFalse(Phone.cursorLeftOpen("com.selsafen.ui2.adapter.CdrAdapter.loadContactPhoto"));
        // The operator header saved at login must show on this screen too.
        assertEquals("Demo Telecom", text(records.getWindow().getDecorView(), R.id.opHeader));
    }

    @Test
    public void callRecordsWithAWrongPasswordAreEmpty() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, "wrong");
        ListCDR records = open(phone, main, R.id.action_call_records, ListCDR.class);
        ListView list = (ListView) records.findViewById(R.id.list_view);
        phone.settle(() -> list.getAdapter() != null);
        // With a wrong password the records load as an empty list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void unreachableCallRecordsSayNoRecord() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        // Points the saved host at localhost port 1 after login, so the records fetch is expected
        // to fail; commit writes synchronously, so the value is in place before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putString(AppConfig.userHostKey, "localhost:1").commit();
        ListCDR records = open(phone, main, R.id.action_call_records, ListCDR.class);
        phone.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No Record Found !".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // Confirming the No Record Found dialog must finish the records screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle(records::isFinishing);
    }

    @Test
    public void echoCancellerSettingReachesTheStack() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        SettingsPreferenceActivity settings = open(phone, main, R.id.action_settings, SettingsPreferenceActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference echo = (ListPreference) fragment.findPreference(AppConfig.echoCancelerKey);
        assertEquals("Speex", echo.getSummary().toString());
        // Calls the change listener as the preference framework would and stores the value only if
        // the listener accepts it; the summary must then change from Speex to WebRTC.
        if (echo.getOnPreferenceChangeListener().onPreferenceChange(echo, "2")) {
            echo.setValue("2");
        }
        assertEquals("WebRTC", echo.getSummary().toString());
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(phone.app).getString(AppConfig.echoCancelerKey, null));

        // Waits for the login's registration first, so that the first request after the count
        // comes from the relaunch.
        phone.settle(() -> "Registered".equals(Phone.status()));
        int before = phone.requests().size();
        phone.launch();
        phone.waitFor(MainActivity.class);
        phone.settle(() -> phone.requests().size() > before);
        // The new echo value 2 must reach the next REGISTER after the relaunch.
        assertEquals("REGISTER alice secret 310123 imoplushd-demo ptime=20 rtp=1 echo=2", phone.requests().get(before));
    }

    @Test
    public void colourChoiceIsSavedShownAndReset() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        ColorChooserActivity colours = open(phone, main, R.id.action_colors, ColorChooserActivity.class);
        ListView list = (ListView) colours.findViewById(R.id.color_list_view);
        // Five colour entries; entry 1 is changed below.
        assertEquals(5, list.getCount());

        list.performItemClick(null, 1, 1);
        phone.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker item 2 is expected to be the colour parsed on the next line.
        shadowOf(picker).clickOnItem(2);
        int red = Color.parseColor("#C62828");
        // The choice must be saved under actionbarColorKey, and the list entry must update at
        // once.
        assertEquals(red, PreferenceManager.getDefaultSharedPreferences(phone.app).getInt(AppConfig.actionbarColorKey, 0));
        assertEquals(red, ((ColorItem) list.getAdapter().getItem(1)).color);

        // Reopening the chooser must reload the saved colour, and MiscUtils.getThemeColor must
        // return it.
        colours.finish();
        ColorChooserActivity again = open(phone, main, R.id.action_colors, ColorChooserActivity.class);
        ListView list2 = (ListView) again.findViewById(R.id.color_list_view);
        assertEquals(red, ((ColorItem) list2.getAdapter().getItem(1)).color);
        assertEquals(red, MiscUtils.getThemeColor());

        // resetColors with a null view must put the actionbar_color resource value back into
        // preferences.
        again.resetColors(null);
        assertEquals(phone.app.getResources().getColor(R.color.actionbar_color),
                PreferenceManager.getDefaultSharedPreferences(phone.app).getInt(AppConfig.actionbarColorKey, 0));
    }

    @Test
    public void aboutShowsVersionAndDevice() throws Exception {
        Phone phone = new Phone();
        MainActivity main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
        AboutActivity about = open(phone, main, R.id.action_about, AboutActivity.class);
        View screen = about.getWindow().getDecorView();
        // The version name is expected with a leading space and the build code as 1; model,
        // manufacturer and architecture must match Build.MODEL, Build.MANUFACTURER and os.arch.
        assertEquals(" 1.0", text(screen, R.id.about_view));
        assertEquals("1", text(screen, R.id.build_view));
        assertEquals(Build.MODEL, text(screen, R.id.model));
        assertEquals(Build.MANUFACTURER, text(screen, R.id.manufacture));
        assertEquals(System.getProperty("os.arch"), text(screen, R.id.architecture));
    }
}
