/*
 * Runs the dialpad screen. Keypad buttons and long presses edit a number field at the caret, and
 * the call button tests the microphone before starting CallLandingActivity with the number held in
 * AppConfig.dialedNumber. onCreateView inflates the view, publishes it as AppConfig.mainView and
 * wires the listeners. numberOnClick, showStatus, setMenuVisibility and the balance task all find
 * their views through that static view, so they depend on onCreateView having run. A background
 * task fetches the balance for the dialpad and the navigation drawer, and numbers picked elsewhere
 * arrive through AppConfig.dialedNumber and pendingDialFlag.
 */
package com.selsafen.ui2.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.imoplushd.demo.R;
import com.selsafen.account.CallLogHelper;
import com.selsafen.audio.AudioStateHelper;
import com.selsafen.ui2.CallLandingActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.listener.DialerListener;
import com.selsafen.utils.MiscUtils;

/**
 * Dialpad with digit input based on selection and mic access check
 */
public final class DialpadFragment extends Fragment implements DialerListener {


    String footerText;
    TextView footerView;
    EditText numberField;
    CallLogHelper sessionHelper;
    /**
     * Set to this in onCreateView; the add-contact listener starts its insert activity through it.
     */
    DialpadFragment fragment = null;
    /**
     * Request code passed with the contact insert intent.
     */
    int requestCode = 1;
    /**
     * Scratch caret positions, read again from the field on each insert or backspace before use.
     */
    int selectionStart, selectionEnd;
    ToneGenerator toneGenerator = null;
    String currentText;
    int cursorOffset = 0;

    public DialpadFragment() {
    }

    /**
     * check mic accessiblity
     *
     * @return true if the mic can be recorded from
     */
    private static boolean isMicAvailable() {

        // Opens a 44100 Hz mono recorder on the microphone. It reports the mic usable only if the
        // recorder starts out stopped and really reaches the recording state after startRecording;
        // a failed check or a throw from startRecording gives false.
        Boolean available = true;
        AudioRecord testRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (testRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
                available = false;

            testRecorder.startRecording();
            if (testRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                testRecorder.stop();
                available = false;
            }
            testRecorder.stop();
        } catch (IllegalStateException e) {
            // the recorder could not start: another app holds the microphone
            available = false;
        } finally {
            // Released in finally so the microphone is freed on every path, including the
            // exception path.
            testRecorder.release();
        }

        return available;
    }

    @Override
    public final void refreshBalance() {
        // Fetches on a background thread through BalanceTask; the result is applied on the UI
        // thread.
        new BalanceTask().execute();
    }

    @Override
    public final void showStatus(String status) {
        // Skips null, which AppConfig.getStatusText returns for unmapped codes, and the literal
        // string 'null'; does nothing before onCreateView has set AppConfig.mainView.
        if (AppConfig.mainView != null && status != null && !status.equals("null")) {
            TextView statusBox = (TextView) AppConfig.mainView.findViewById(R.id.statusTxt);
            statusBox.setText(status);
        }
    }

    @Override
    public final void numberOnClick(View dialerButton) {
        // Looked up again from AppConfig.mainView each time, so a call through another
        // DialpadFragment instance, such as the one ContactPickerActivity holds, still edits the
        // inflated dialpad.
        numberField = (EditText) AppConfig.mainView.findViewById(R.id.dailedNumber);

        // Caps the number at 40 characters; presses beyond that are ignored, with no flash.
        if (numberField.getText().toString().length() >= 40)
            return;

        // A 100 ms fade from opaque to transparent, played once more in reverse, flashes the
        // pressed key and leaves it fully visible after 200 ms.
        Animation rippleEffect = new AlphaAnimation(1, 0);
        rippleEffect.setDuration(100);
        rippleEffect.setInterpolator(new LinearInterpolator());
        rippleEffect.setBackgroundColor(dialerButton.getResources().getColor(android.R.color.white));
        rippleEffect.setRepeatCount(1);
        rippleEffect.setRepeatMode(Animation.REVERSE);
        dialerButton.startAnimation(rippleEffect);
        // Button ids not listed below flash but insert nothing.
        switch (dialerButton.getId()) {
            case R.id.num_one:
                insertDigit("1");
                break;
            case R.id.num_two:
                insertDigit("2");
                break;
            case R.id.num_three:
                insertDigit("3");
                break;
            case R.id.num_four:
                insertDigit("4");
                break;
            case R.id.num_five:
                insertDigit("5");
                break;
            case R.id.num_six:
                insertDigit("6");
                break;
            case R.id.num_seven:
                insertDigit("7");
                break;
            case R.id.num_eight:
                insertDigit("8");
                break;
            case R.id.num_nine:
                insertDigit("9");
                break;
            case R.id.num_zero:
                insertDigit("0");
                break;
            case R.id.num_star:
                insertDigit("*");
                break;
            case R.id.num_hash:
                insertDigit("#");
                break;
        }
    }

    /**
     * Inserts at the caret and moves the caret past the new text: '123' with the caret at 1 and
     * digit '9' becomes '1923' with the caret at 2. setSelection must follow setText, because
     * setting the text resets the caret.
     */
    private void insertDigit(String digit) {
        String current = numberField.getText().toString();
        selectionStart = numberField.getSelectionStart();
        String left = current.substring(0, selectionStart);
        String right = current.substring(selectionStart, current.getBytes().length);
        current = left + digit + right;
        selectionStart++;
        numberField.setText(current);
        numberField.setSelection(selectionStart);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetched each time the hosting activity is created, so the balance shown is refreshed.
        refreshBalance();

        // Keeps the soft keyboard hidden so digits come from the dialpad buttons.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public final void onCallClick() {
        // An empty field does not dial. It is filled with the last entry read from CallLogHelper,
        // and a second press calls that number.
        AppConfig.dialedNumber = numberField.getText().toString();
        if (AppConfig.dialedNumber.equals("")) {
            String prevNumber = sessionHelper.readLastContactId();
            numberField.setText(prevNumber);
        } else if (!AppConfig.dialedNumber.equals("") && AppConfig.dialedNumber.length() > 0) {

            // check the availability of Mic access
            boolean micUsable = isMicAvailable();
            // When the test fails, the user chooses in a dialog: CallConfirmListener dials anyway,
            // and CallCancelListener only dismisses.
            if (!micUsable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
                builder.setTitle("Alert");

                builder.setMessage("Mic access denied by other apps, pls close other apps and try ");
                builder.setCancelable(true);

                builder.setPositiveButton("procced", new CallConfirmListener(this));

                builder.setNegativeButton("Cancel", new CallCancelListener(this));

                AlertDialog alrt = builder.create();
                alrt.show();

            } else {
                AudioStateHelper.setInCallMode();
                // Whitespace is removed before the call screen reads the number: '555 123 4567'
                // becomes '5551234567'.
                AppConfig.dialedNumber = AppConfig.dialedNumber.replaceAll("\\s", "");
                final Intent i = new Intent(getActivity(), CallLandingActivity.class);
                getActivity().startActivity(i);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces this thread's StrictMode policy with one that permits every operation, so disk
        // or network work on the UI thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        View mainView = inflater.inflate(R.layout.activity_dialpad, container, false);
        // Published statically; showStatus, numberOnClick, setMenuVisibility and BalanceTask find
        // their views through it.
        AppConfig.mainView = mainView;
        fragment = this;

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext);
        // Footer text comes from preferences, '-' when unset.
        footerText = preference.getString(AppConfig.footerTextKey, "-");
        footerView = (TextView) AppConfig.mainView.findViewById(R.id.footer);
        footerView.setText(footerText);
        ImageButton backDeleteView = (ImageButton) mainView.findViewById(R.id.backDelete);
        LinearLayout zeroButton = (LinearLayout) mainView.findViewById(R.id.num_zero);
        ImageButton addContacts = (ImageButton) mainView.findViewById(R.id.addcontacts);
        numberField = (EditText) mainView.findViewById(R.id.dailedNumber);
        // Created here, so onCallClick must not run before onCreateView.
        sessionHelper = new CallLogHelper(getActivity());

        backDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                selectionStart = numberField.getSelectionStart();
                selectionEnd = numberField.getSelectionEnd();
                currentText = numberField.getText().toString();
                String updatedText = currentText;
                // Backspace has three cases. A caret at 0 changes nothing. A collapsed caret
                // removes the character before it, so '1234' with the caret at 2 becomes '134'
                // with the caret at 1. A selection is cut out, so '12345' selected from 1 to 3
                // becomes '145' with the caret at 1.
                if (selectionStart == 0 && selectionEnd == 0) {
                    // nothing before the caret to delete
                } else if (selectionStart == selectionEnd && selectionStart > 0) {
                    String left = currentText.substring(0, selectionStart);
                    String right = currentText.substring(selectionStart, currentText.getBytes().length);
                    left = left.substring(0, left.getBytes().length - 1);
                    updatedText = left + right;
                    selectionStart--;
                } else if (selectionStart != selectionEnd) {
                    String left = currentText.substring(0, selectionStart);
                    String right = currentText.substring(selectionEnd, currentText.getBytes().length);
                    updatedText = left + right;
                }
                numberField.setText(updatedText);
                numberField.setSelection(selectionStart);
            }
        });

        addContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-blank number opens the system contact editor, prefilled with the
                // field's text as typed; the extra asks the editor to return once the contact is
                // saved.
                if (!numberField.getText().toString().trim().equals("")) {
                    String phoneNumberString = numberField.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_INSERT);
                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                    intent.putExtra("finishActivityOnSaveCompleted", true);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumberString);
                    fragment.startActivityForResult(intent, requestCode);
                }
            }
        });
        ImageButton callButton = (ImageButton) mainView.findViewById(R.id.phone_dial);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialpadFragment.this.onCallClick();
            }
        });
        // Long press on backspace clears the whole number.
        backDeleteView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                numberField.setText("");
                return true;
            }
        });
        // Long press on zero inserts '+'; the 40-character cap in numberOnClick is not checked on
        // this path.
        zeroButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                insertDigit("+");
                return true;
            }
        });

        return mainView;
    }

    @Override
    public final void setMenuVisibility(boolean status) {
        super.setMenuVisibility(status);

        // Consumes a number left by ContactPickerActivity. When this page becomes visible with
        // pendingDialFlag set, the number is copied into the field and the flag is cleared, so the
        // copy happens once.
        if (status && AppConfig.pendingDialFlag) {
            EditText tempNumberField = (EditText) AppConfig.mainView.findViewById(R.id.dailedNumber);
            tempNumberField.setText(AppConfig.dialedNumber);
            AppConfig.pendingDialFlag = false;
        }
    }

    /**
     * Raw AsyncTask: the background result is the String from MiscUtils.fetchBalance, cast back in
     * onPostExecute.
     */
    private final class BalanceTask extends AsyncTask {
        private BalanceTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return MiscUtils.fetchBalance();
        }

        @Override
        protected final void onPostExecute(Object result) {
            String balance = (String) result;
            TextView balanceView = (TextView) AppConfig.mainView.findViewById(R.id.balanceTxt);
            balanceView.setText(balance);
            // also apply balance to the navigation drawer
            try {
                // Guarded so a missing drawer view or activity is printed and does not undo the
                // dialpad update above.
                TextView balanceNavigation = (TextView) MainActivity.instance.findViewById(R.id.balance_amount_navigation);
                balanceNavigation.setText(balance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
