/*
 * Turns a chosen contact or number into a pending or immediate call. onContactSelected looks up
 * every phone number of the contact and lets the user pick one in a dialog. The pick reaches the
 * dialpad page through AppConfig.dialedNumber and pendingDialFlag, while onNumberChosen starts the
 * call screen directly. Keypad clicks are forwarded to a DialpadFragment instance.
 */
package com.selsafen.ui2.generic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.imoplushd.demo.R;
import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.contacts.DialpadFragment;
import com.selsafen.ui2.listener.ContactPickListener;
import com.selsafen.ui2.listener.DialerListener;

import java.util.ArrayList;

public class ContactPickerActivity extends AppCompatActivity implements ContactPickListener {
    /**
     * Never attached; its numberOnClick works through AppConfig.mainView, so clicks edit the
     * dialpad view inflated last.
     */
    DialerListener dialer = new DialpadFragment();
    ArrayList<String> phoneNumbers;

    @Override
    public final void onContactSelected(Cursor cur) {
        phoneNumbers = new ArrayList<>();
        // The cursor must be positioned on a contact row that has an _ID column.
        String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                + " = ?", new String[]{contactId}, null);

		/*
         * Query the ContentProvider for the phone numbers of a particular person
		 */
        while (phones.moveToNext()) {
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            phoneNumbers.add(phoneNumber);
        }
        // Closed before the dialog is built; a contact without phone numbers ends here with no
        // dialog.
        phones.close();// close the cursor

		/*
         * Create dialog listing the contact's phone numbers
		 */
        if (phoneNumbers.size() > 0) {
            String[] phoneStringArray = new String[phoneNumbers.size()];
            phoneStringArray = phoneNumbers.toArray(phoneStringArray);
            new AlertDialog.Builder(this).setTitle(R.string.phoneNoDialoge).setItems(phoneStringArray, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialpad copies this number when it next becomes visible; no call is
                    // started here.
                    AppConfig.dialedNumber = phoneNumbers.get(which);
                    AppConfig.pendingDialFlag = true;
                    MainActivity.viewPager.setCurrentItem(0);
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    @Override
    public final void onNumberChosen(String number) {
        AppConfig.dialedNumber = number;
        // Only a non-empty number opens the call screen, and this path skips DialpadFragment's
        // microphone check.
        if (!AppConfig.dialedNumber.equals("") && AppConfig.dialedNumber.length() > 0) {
            final Intent i = new Intent(this, CallLandingActivity.class);
            startActivity(i);
        }
    }


    public void numberOnClick(View v) {
        dialer.numberOnClick(v);
    }

}
