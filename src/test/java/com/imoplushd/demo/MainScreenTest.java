/*
 * Checks the main screen reached after a normal login: its pager, balance, footer and menu, the
 * dialpad's editing keys, and the contacts page with search and number picking. logIn runs before
 * each test with a fresh Phone, so every test starts registered, with the three contacts Phone
 * adds. Views are reached through the static MainActivity.viewPager and AppConfig.mainView, and
 * asynchronous work is awaited with phone.settle.
 */
package com.imoplushd.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selsafen.ui2.AboutActivity;
import com.selsafen.ui2.ListCDR;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.ColorChooserActivity;
import com.selsafen.ui2.contacts.ContactsListFragment;
import com.selsafen.ui2.generic.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Fresh for each test; the Phone constructor resets the app's static state.
     */
    private Phone phone;
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        phone = new Phone();
        main = (MainActivity) phone.login(Phone.OPCODE, Phone.USER, Phone.PASSWORD);
    }

    /**
     * Clicks a dialpad view, found through AppConfig.mainView rather than the activity.
     */
    private static void press(int id) {
        AppConfig.mainView.findViewById(id).performClick();
    }

    @Test
    public void mainScreenHasItsPagesBalanceAndMenu() {
        // Three pages, with contacts at index 1; contactsPage relies on that index.
        assertEquals(3, MainActivity.viewPager.getAdapter().getCount());
        assertEquals("Contacts", MainActivity.viewPager.getAdapter().getPageTitle(1).toString());
        // The balance loads asynchronously, so the dialpad text and the navigation header are both
        // polled until they show it.
        phone.settle(() -> "12.50".equals(((TextView) AppConfig.mainView.findViewById(R.id.balanceTxt)).getText().toString())
                && "12.50".equals(((TextView) main.findViewById(R.id.balance_amount_navigation)).getText().toString()));
        assertEquals("Support: call 611", ((TextView) AppConfig.mainView.findViewById(R.id.footer)).getText().toString());

        // RoboMenu lets the options menu be built without a toolbar; each item is then selected
        // and must start the screen at the same index in the paired array.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_settings).isVisible());
        Class<?>[] screens = {ListCDR.class, SettingsPreferenceActivity.class, ColorChooserActivity.class, AboutActivity.class};
        int[] items = {R.id.action_call_records, R.id.action_settings, R.id.action_colors, R.id.action_about};
        for (int i = 0; i < items.length; i++) {
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dialpadEditsAtTheCaret() {
        EditText field = (EditText) AppConfig.mainView.findViewById(R.id.dailedNumber);
        press(R.id.num_one);
        press(R.id.num_two);
        press(R.id.num_three);
        // With the caret at 1, the next digit goes between 1 and 2: "123" becomes "1923" and the
        // caret moves to 2, after the new digit.
        field.setSelection(1);
        press(R.id.num_nine);
        assertEquals("1923", field.getText().toString());
        assertEquals(2, field.getSelectionStart());

        // Backspace removes the character before the caret at 2, the 9, giving "123".
        press(R.id.backDelete);
        assertEquals("123", field.getText().toString());
        // With 0..2 selected, backspace deletes the whole selection, leaving "3".
        field.setSelection(0, 2);
        press(R.id.backDelete);
        assertEquals("3", field.getText().toString());

        // A long press on zero puts a plus at the caret, now 0, giving "+3"; star and hash then go
        // in at the caret in turn, giving "+*#3".
        AppConfig.mainView.findViewById(R.id.num_zero).performLongClick();
        assertEquals("+3", field.getText().toString());
        press(R.id.num_star);
        press(R.id.num_hash);
        assertEquals("+*#3", field.getText().toString());

        // With a number present, add-contact starts ACTION_INSERT with the typed number as the
        // phone extra.
        press(R.id.addcontacts);
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("+*#3", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // A long press on backspace clears the field, and add-contact on an empty field must start
        // nothing.
        AppConfig.mainView.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", field.getText().toString());
        press(R.id.addcontacts);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Switches to the contacts page, waits for its fragment to exist, then waits until its list
     * holds all three contacts.
     */
    private ContactsListFragment contactsPage() {
        MainActivity.viewPager.setCurrentItem(1);
        phone.settle(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ContactsListFragment));
        ContactsListFragment page = (ContactsListFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactsListFragment).findFirst().get();
        phone.settle(() -> page.getListView().getCount() == 3);
        return page;
    }

    /**
     * Builds the row for a position from the adapter directly and reads text1, so no layout pass
     * is needed.
     */
    private static String name(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void contactsListFiltersAndPicksANumber() {
        ContactsListFragment page = contactsPage();
        ListView list = page.getListView();
        assertEquals("Alice Smith", name(list, 0));
        assertEquals("Carol White", name(list, 2));

        // The fragment's search view is built through a MenuBuilder; the query "bo" must leave Bob
        // Jones as the only row.
        MenuBuilder menu = new MenuBuilder(main);
        page.onCreateOptionsMenu(menu, main.getMenuInflater());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("bo", false);
        phone.settle(() -> list.getCount() == 1);
        assertEquals("Bob Jones", name(list, 0));

        // Bob has two numbers, so clicking him opens a chooser with two items; picking item 1,
        // 5550000, must move the pager back to the dialpad with that number filled in.
        list.performItemClick(null, 0, 0);
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, numbers.getListView().getCount());
        shadowOf(numbers).clickOnItem(1);
        phone.settle(() -> MainActivity.viewPager.getCurrentItem() == 0);
        assertEquals("5550000", ((TextView) AppConfig.mainView.findViewById(R.id.dailedNumber)).getText().toString());

        // The add-contact menu item must also start ACTION_INSERT.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_contact));
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void contactWithoutNumberOffersNothing() {
        ListView list = contactsPage().getListView();
        // Carol has no number; clicking her must open no dialog, so the latest dialog must be the
        // same one as before the click.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(null, 2, 2);
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }
}
