/*
 * Runs the in-call screen of a SIP calling app. onCreate binds to SipService, takes the dialed
 * number from AppConfig, looks up the contact's name and photo, and places the call through
 * AppConfig.sipClient. statusReceiver then turns call-status broadcasts into toasts, starts the
 * timer and an ongoing notification when the call connects, and ends the call on status 6. The
 * button handlers toggle speaker, mute, Bluetooth SCO and the keypad, send DTMF, and edit the
 * booster settings. endCall resets that audio state, hangs up on a worker thread and finishes, and
 * finish() writes the call log at most once through the static callLogged flag.
 */
package com.selsafen.ui2;

import sip.service.aidl.ISipService;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.imoplushd.demo.R;
import com.fenvovan.service.SipService;
import com.selsafen.account.CallLogHelper;
import com.selsafen.audio.AudioStateHelper;
import com.selsafen.sip.SipCredentials;
import com.selsafen.ui2.contacts.CallHistoryFragment;
import com.selsafen.ui2.contacts.DialpadFragment;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.listener.DialerListener;
import com.selsafen.utils.ActivityModifier;
import com.selsafen.utils.FlagSecureSetter;
import com.selsafen.utils.KeyguardDisabler;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ServiceStopper;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Also listens to the proximity sensor so the screen is dimmed and locked while the phone is held
 * to the ear.
 */
public class CallLandingActivity extends Activity implements SensorEventListener {

    /**
     * Set in onCreate and used only by saveCallLog, which opens it, inserts one row and closes its
     * database.
     */
    CallLogHelper            contactsLog;
    CallLandingActivity      currentActivity  = null;
    Chronometer              callTimer;

    /**
     * Read from preferences in onCreate but not used to build the call URI; the host comes from
     * the loaded SipCredentials instead.
     */
    String                   sipHost;
    ImageView                contactImage;
    TextView                 callerName;
    TextView                 callerNumber;
    TableLayout              keypadLayout;
    EditText                 dialedNumber;

    int                      cursorPosition;
    BluetoothAdapter         bluetoothAdapter;
    /**
     * Read in onCreate with a null default and passed unchanged as the second argument of
     * makeCall.
     */
    String                   opcode;

    /**
     * Static, assigned in onCreate, and read by onSettingsPad to seed the seek bars and check
     * boxes.
     */
    static SharedPreferences prefs             = null;
    /**
     * Proximity wake lock; it is acquired in onCreate, switched by onSensorChanged, and released
     * in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private SensorManager    sensorManager;
    private Sensor           proximitySensor;

    /**
     * The four flags mirror the toggle buttons. endCall reads the first three so it only undoes
     * what was actually switched on.
     */
    boolean speakerOn      = false;
    boolean muteOn         = false;
    boolean bluetoothOn    = false;
    boolean keypadShown    = false;

    /**
     * Only used to show "Registered" when the receiver sees status 6.
     */
    DialerListener statusNotifier = new DialpadFragment();

    public String          remoteNumber        = "";
    public String          remoteName          = "";

    ToneGenerator          toneGenerator       = null;
    Dialog                 volumeDialog        = null;

    /**
     * Static, so it is shared across instances. onCreate clears it when a real number is dialed,
     * and the receiver and finish() set it before calling saveCallLog, so each call writes one log
     * row.
     */
    public static boolean  callLogged          = false;
    /**
     * Set in onCreate. The receiver, endCall and the proximity-lock path reach views and finish()
     * through this reference rather than through this.
     */
    public static CallLandingActivity activeInstance;

    /**
     * The tag and id pair identifies the ongoing-call notification. The receiver posts it, and
     * onCreate and onDestroy cancel it.
     */
    int 	notificationId		= 1;
    String 	notificationTag		= "InCallNotification";

    /**
     * Set true in onStart so onSensorChanged skips the first proximity reading after each start.
     */
    boolean                ignoreSensor;
    private ActivityModifier               windowModifier;
    Toast                    volumeToast         = null;


    /**
     * Registered in onCreate for AppConfig.inCallReceiverAction and unregistered in onDestroy.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras fall back to -1 for the integers and null for the strings.
            int    callStatus   = intent.getIntExtra("callStatus", -1);
            int    statusCode   = intent.getIntExtra("statusCode", -1);
            String data         = intent.getStringExtra("data");
            String initiator    = intent.getStringExtra("from");
            String operation    = intent.getStringExtra("operation");

             // The nested ifs have no braces, so the whole body runs only when a "from" extra is
             // present and the call screen is active.
             if(intent.getStringExtra("from") != null)
            if(AppConfig.callScreenActive == true){

                try{
                    // Status 6 is handled twice: here it saves the log once, guarded by
                    // callLogged, and further down it ends the call. Any exception from saving is
                    // swallowed so the status toast still shows.
                    if(callStatus == 6) {
                        if (callLogged == false) {
                            callLogged = true;
                            saveCallLog();
                        }
                    }
                }catch (Exception e){}


                // Only broadcasts whose "from" is "CALL" update the UI. A null data extra would
                // throw at the next equals check, which is outside this try.
                if (initiator.equals("CALL")) {
                    String msg = AppConfig.getStatusText(statusCode);
                    // Blank messages and the literal text "null" are dropped, so unknown codes
                    // show nothing.
                    if (msg != null && !msg.trim().equals("") && !msg.trim().equals("null")) {
                        // A clearing reason of "Normal call clearing" makes the message show as
                        // the text for 487 instead of the text for the received code.
                        if (data.equals("Normal call clearing")) msg = AppConfig.getStatusText(487);
                        Toast toast = Toast.makeText(activeInstance, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 85);
                        toast.show();



                        TextView tv = (TextView)activeInstance.findViewById(R.id.call_status);
                        tv.setText(msg);
                        // Connection is detected by comparing texts. For example, statusCode 200
                        // gives msg equal to getStatusText(200), so the timer restarts from zero
                        // and the notification is posted.
                        if (msg.equals(AppConfig.getStatusText(200))) {
                            callTimer = (Chronometer) activeInstance.findViewById(R.id.call_Timer);

                            activeInstance.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        callTimer.setBase(SystemClock.elapsedRealtime());
                                        callTimer.start();
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            /*Call notification started code*/
                            Intent intentHangUp = new Intent(CallLandingActivity.this,NotificationReceiverActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing
                            // NotificationReceiverActivity on top of the stack instead of stacking
                            // a new one.
                            intentHangUp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            Intent notificationIntent = new Intent(CallLandingActivity.this, CallLandingActivity.class);
                            // The fromNotification extra makes onCreate or onNewIntent send the
                            // user to LoginActivity instead of placing a new call.
                            notificationIntent.putExtra("fromNotification", true);
                            // Both PendingIntents use request code 0. They target different
                            // components, so FLAG_UPDATE_CURRENT keeps them distinct and only
                            // refreshes their extras.
                            PendingIntent contentIntent = PendingIntent.getActivity(CallLandingActivity.this, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                            PendingIntent piHangUp = PendingIntent.getActivity(CallLandingActivity.this, 0,intentHangUp,PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder b = new NotificationCompat.Builder(CallLandingActivity.this);

                            // The large icon is taken from the contact image, which is cast to
                            // BitmapDrawable, so a drawable of another type throws here. The
                            // chronometer and ongoing flags keep the entry as a running call
                            // timer.
                            b.setSmallIcon(R.drawable.ic_call)
                                    .setLargeIcon(((BitmapDrawable)contactImage.getDrawable()).getBitmap())
                                    .setContentTitle(remoteName)
                                    .setContentText(remoteNumber)
                                    .setOngoing(true)
                                    .setUsesChronometer(true)
                                    .setContentIntent(contentIntent)
                                    .addAction(R.drawable.icon_mic, "Hang Up", piHangUp);

			                NotificationManager  notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				            // Posted with the same tag and id that onCreate and onDestroy cancel,
				            // so a repeated 200 replaces the entry instead of adding another.
				            notificationManager.notify(notificationTag, notificationId, b.build());
                            /*Call notification Ends here*/

                        }
                        // Status 6 resets the dialer status, then endCall restores audio, hangs up
                        // and finishes the activity.
                        if (callStatus == 6) {
                            statusNotifier.showStatus("Registered");
                            endCall();
                        }
                    }
                }
            }
        }
    };

    boolean   serviceBound        = false;
    /**
     * The binder becomes the process-wide AppConfig.sipClient. makeCall in onCreate runs before
     * this callback can fire, so a call placed with no earlier client lands in the catch block
     * there.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established.
            AppConfig.sipClient = ISipService.Stub.asInterface(service);
            serviceBound = true;
            // Audio state is saved on connect so endCall can put it back through
            // restoreAudioState.
            AudioStateHelper.saveAudioState();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected.
            serviceBound = false;
        }
    };

    // Bluetooth headset connection events; no action is taken on them.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action strings are the standard Bluetooth ACL connect and disconnect broadcasts.
            if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
            } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_incall);
        // Set before the notification check so onNewIntent and later callbacks see the current
        // instance.
        activeInstance = this;


        // A launch from the ongoing notification does not place a call. It cancels the
        // notification, opens LoginActivity and returns before any receiver, wake lock or service
        // binding is set up.
        if(isLaunchedFromNotification()){
            try{
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationTag,notificationId);
            }catch (Exception e){}
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }


        // listen for call status updates
        registerReceiver(statusReceiver, new IntentFilter(AppConfig.inCallReceiverAction));

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"SipService");
        // Not reference counted, so the repeated acquire calls from onSensorChanged are all undone
        // by one release.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        // API level 5 and above gets FlagSecureSetter, and older levels get KeyguardDisabler;
        // either way it is applied to this window.
        windowModifier = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? new FlagSecureSetter() : new KeyguardDisabler();
        windowModifier.apply(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        AppConfig.sipServiceIntent = new Intent(this, SipService.class);
        // BIND_AUTO_CREATE starts SipService if needed. The connection is undone in onDestroy only
        // when serviceBound is true.
        bindService(AppConfig.sipServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


        remoteNumber       = AppConfig.dialedNumber;

        // With proximity lock on, the status text is shown as a toast and the activity finishes.
        // The call-placing block below is skipped, but the rest of the setup still runs.
        if(AppConfig.proximityLock){
            // A new toast is shown only when no earlier one is still visible.
            final boolean msgToast = (volumeToast == null || volumeToast.getView().getWindowVisibility() != View.VISIBLE);
            if(msgToast) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        volumeToast = Toast.makeText(activeInstance, AppConfig.statusText, Toast.LENGTH_SHORT);
                        volumeToast.show();
                    }
                });
            }
            activeInstance.finish();
        }
        // Saved so other code can reuse the stream the activity's volume keys control.
        AppConfig.callVolumeStream = getVolumeControlStream();
        currentActivity = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            bluetoothAdapter.isEnabled();
        }
        // Marks the screen active so statusReceiver starts handling broadcasts; endCall and
        // onDestroy clear it.
        AppConfig.callScreenActive = true;

        contactsLog =  new CallLogHelper(this);



        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        sipHost = sharedPrefs.getString(AppConfig.userHostKey, "");

        opcode = sharedPrefs.getString(AppConfig.opcodeKey, null);


        contactImage = (ImageView) findViewById(R.id.contact_image);
        callerName   = (TextView) findViewById(R.id.caller_name);
        callerNumber = (TextView) findViewById(R.id.caller_number);
        callTimer = (Chronometer) findViewById(R.id.call_Timer);
        // The number shown is AppConfig.dialedNumber as it was at creation.
        callerNumber.setText(remoteNumber);
        keypadLayout = (TableLayout) findViewById(R.id.Num_layout);
        dialedNumber = (EditText) findViewById(R.id.dailedNumber);
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        /*Checking for proximity lock is enable or disabled*/
        if (!AppConfig.proximityLock) {
            // The literal "false" and an empty number both skip the contact lookup, but the call
            // is still attempted below.
            if (!remoteNumber.equals("false") && remoteNumber.length() > 0) {
                remoteName = ListCDR.lookupContactName(getApplicationContext(),
                        remoteNumber);
                /*call not logged*/
                callLogged = false;
                /*Check whether remote user saved into phone contact list or not*/
                String name = ListCDR.lookupContactName(getApplicationContext(),
                        remoteNumber);
                callerName.setText(name);

                final String number = remoteNumber;

                // Called on the UI thread, so runOnUiThread runs the lookup at once rather than
                // posting it.
                activeInstance
                        .runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ContentResolver cr = null;

                                try {
                                    cr = getApplicationContext()
                                            .getContentResolver();
                                    Cursor pCur = cr
                                            .query(Uri
                                                            .withAppendedPath(
                                                                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                                                    Uri.encode(number)),
                                                    new String[]{ContactsContract.Contacts.Photo.PHOTO_URI},
                                                    null, null, null);
                                    // Only the first matching contact row is read, because the
                                    // loop always breaks after one pass. A missing or empty photo
                                    // URI leaves the default image.
                                    while (pCur.moveToFirst()) {

                                        String photoUri = pCur
                                                .getString(pCur
                                                        .getColumnIndex(ContactsContract.Contacts.Photo.PHOTO_URI));

                                        try {
                                            if (photoUri != null) {
                                                if (!photoUri.equals(""))
                                                    contactImage
                                                            .setImageBitmap(MediaStore.Images.Media
                                                                    .getBitmap(
                                                                            cr,
                                                                            Uri.parse(photoUri)));
                                            }
                                        }catch (FileNotFoundException e){

                                        }catch (IOException e){

                                        }catch (Exception e) {

                                        }
                                        break;
                                    }
                                    // If the query or the row read throws, close is skipped and
                                    // the printStackTrace below handles it.
                                    pCur.close();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });

            }

            final String number = remoteNumber;

            try {
                SipCredentials account = AppConfig.loadAccountConfig(MainActivity.appContext);
                String host = account.host;
                // The port is added only when it is not the default 5060. For example, host H with
                // port 5080 dials "sip:<number>@H:5080", while port 5060 dials "sip:<number>@H".
                if (account.port != 5060)
                    host = host + ":" + Integer.toString(account.port);

                MainActivity.appContext.startService(new Intent(MainActivity.appContext, ProximityService.class));
                // rtpMode 0 selects the first codec string and any other value selects the second.
                // The chosen string is stored in AppConfig and passed to makeCall.
                if (AppConfig.rtpMode == 0) {
                    AppConfig.codecSettings = "001:nnrrsg:16";
                } else {
                    AppConfig.codecSettings = "001:cdfpxx:16";
                }
                // Switching the audio to call mode comes before makeCall so the media path is set
                // when the call starts.
                AudioStateHelper.setInCallMode();
                AppConfig.sipClient.makeCall("sip:" + number + "@" + host, opcode, AppConfig.codecSettings);
            } catch (Exception e) {
                // no call was placed (the SIP service is not connected yet, or it failed)
                Toast.makeText(this, AppConfig.getStatusText(500), Toast.LENGTH_SHORT).show();
                endCall();
            }
        }
    }



    /**
     * Keypad buttons stop adding digits once the field holds 40 characters. Each press flashes the
     * button: alpha 1 to 0 over 100 ms, reversed once, about 200 ms in all.
     */
    public void numberOnClick(View v) {
        if (dialedNumber.getText().toString().length() < 40) {
            Animation mAnimation = new AlphaAnimation(1, 0);
            mAnimation.setDuration(100);
            mAnimation.setInterpolator(new LinearInterpolator());
            mAnimation.setBackgroundColor(getResources().getColor(android.R.color.white));
            mAnimation.setRepeatCount(1);
            mAnimation.setRepeatMode(Animation.REVERSE);

            v.startAnimation(mAnimation);

            switch (v.getId()) {
                case R.id.num_one:
                    appendDigit("1");
                    break;
                case R.id.num_two:
                    appendDigit("2");
                    break;
                case R.id.num_three:
                    appendDigit("3");
                    break;
                case R.id.num_four:
                    appendDigit("4");
                    break;
                case R.id.num_five:
                    appendDigit("5");
                    break;
                case R.id.num_six:
                    appendDigit("6");
                    break;
                case R.id.num_seven:
                    appendDigit("7");
                    break;
                case R.id.num_eight:
                    appendDigit("8");
                    break;
                case R.id.num_nine:
                    appendDigit("9");
                    break;
                case R.id.num_star:
                    appendDigit("*");
                    break;
                case R.id.num_zero:
                    appendDigit("0");
                    break;
                case R.id.num_hash:
                    appendDigit("#");
                    break;
            }

        }
    }

    /**
     * Any exception while reading the launch intent counts as a normal launch.
     */
    private boolean isLaunchedFromNotification(){
        boolean cond = false;
        try{
            cond = getIntent().getBooleanExtra("fromNotification",false);
        }catch (Exception e){}
        return cond;
    }

    /**
     * Static and shared by onCallmute and endCall. A remote failure is only logged, so muteOn may
     * not match the service state.
     */
    private static void unmuteMic() {
        try {
            AppConfig.sipClient.mute(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * Acts only when A2DP or SCO audio is already on. It then toggles SCO routing and the button
     * icon, and otherwise shows a toast through MainActivity.instance.
     */
    public void onBluetooth(View view) {
        ImageButton bluetoothButton = (ImageButton) findViewById(R.id.call_bluetooth);
        if (AppConfig.audioManager.isBluetoothA2dpOn() || AppConfig.audioManager.isBluetoothScoOn()) {
            try {
                if (!bluetoothOn) {
                    AppConfig.audioManager.setBluetoothScoOn(true);
                    AppConfig.audioManager.startBluetoothSco();
                    bluetoothOn = true;
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth_on);
                } else {
                    AppConfig.audioManager.setBluetoothScoOn(false);
                    AppConfig.audioManager.stopBluetoothSco();
                    bluetoothOn = false;
                    bluetoothButton.setImageResource(R.drawable.ic_bluetooth);
                }
            } catch (Exception e) {}
        } else {
            Toast.makeText(MainActivity.instance, "Bluetooth Headset Not Connected", Toast.LENGTH_SHORT).show();
        }
    }


    public void onCallEnd(View view) {
        endCall();
    }

    /**
     * Can be reached from the hang-up button, status 6 or a failed makeCall. It clears
     * callScreenActive first so later broadcasts are ignored, then undoes the speaker, mute and
     * SCO state before hanging up.
     */
    public void endCall(){
        AppConfig.callScreenActive = false;
        // The proximity service is stopped here and again on the worker thread before the hang-up.
        ServiceStopper.stopProximityService(activeInstance.getApplicationContext());
        if(volumeDialog != null){
            volumeDialog.dismiss();
        }
        if (speakerOn) {
            speakerOn = false;
            AppConfig.audioManager.setSpeakerphoneOn(false);
        }
        if (muteOn){
            muteOn = false;
            unmuteMic();
        }

        if (bluetoothOn){
            bluetoothOn = false;
            AppConfig.audioManager.setBluetoothScoOn(false);
            AppConfig.audioManager.stopBluetoothSco();
        }
        try{
            AudioStateHelper.restoreAudioState();
            // hangUp is a binder call, so it runs on its own thread while finish() proceeds
            // without waiting for it.
            Thread hangupHelper = new Thread(new Runnable() {
                public void run() {
                    try{
                        ServiceStopper.stopProximityService(activeInstance.getApplicationContext());
                        AppConfig.sipClient.hangUp();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
            hangupHelper.start();
        }catch(Exception e){
            e.printStackTrace();
        }
        // finish() is overridden below and saves the call log if it has not been saved yet.
        activeInstance.finish();
    }

    public void onCallLoud(View view) {

        ImageButton loudSpeakerButton = (ImageButton) findViewById(R.id.call_loud);
        // ADJUST_SAME with FLAG_SHOW_UI leaves the music volume unchanged and only shows the
        // system volume panel.
        AppConfig.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        if(!speakerOn) {
            speakerOn = true;
            AppConfig.audioManager.setSpeakerphoneOn(true);
            loudSpeakerButton.setImageResource(R.drawable.ic_speaker);
        }else {
            speakerOn = false;
            AppConfig.audioManager.setSpeakerphoneOn(false);
            loudSpeakerButton.setImageResource(R.drawable.ic_speaker_normal);
        }
    }

    /**
     * Muting goes through the SIP service rather than AudioManager. A failed remote mute is
     * logged, but muteOn and the icon still change.
     */
    public void onCallmute(View view) {

        ImageButton muteMic = (ImageButton) findViewById(R.id.call_mute);
        if(!muteOn) {
            muteOn = true;
            try {
                AppConfig.sipClient.mute(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            muteMic.setImageResource(R.drawable.ic_mic_disable);
        }else {
            muteOn = false;
            unmuteMic();
            muteMic.setImageResource(R.drawable.ic_mic);
        }
    }

    public void onKeyPad(View view) {
        ImageButton keypadButton = (ImageButton) findViewById(R.id.call_keypad);
        if(!keypadShown) {
            keypadLayout.setVisibility(View.VISIBLE);
            // Shown: it becomes visible first, then slides up from its own height to 0 over 500
            // ms. Hidden: it slides down and is set invisible right away.
            TranslateAnimation slide = new TranslateAnimation(0, 0, keypadLayout.getHeight(),0);
            slide.setDuration(500);
            keypadLayout.startAnimation(slide);
            keypadShown = true;
            keypadButton.setImageResource(R.drawable.ic_keypad_on);
        }else {
           TranslateAnimation slide = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
           slide.setDuration(500);
           keypadLayout.startAnimation(slide);
           keypadLayout.setVisibility(View.INVISIBLE);
           keypadShown = false;
           keypadButton.setImageResource(R.drawable.ic_keypad);
        }
    }

    /**
     * Plays a local DTMF tone and sends the same digit to the remote side. '#' and '*' map to the
     * P and S tones, and digits 0 to 9 parse to the ToneGenerator constants of the same value. '+'
     * sends no tone.
     */
    private void appendDigit(String text) {
        String originalText = dialedNumber.getText().toString();

        cursorPosition = dialedNumber.getSelectionStart();
        if (text.equals("#"))
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
        else if (text.equals("*"))
            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
        else if (!text.equals("+"))
            toneGenerator.startTone(Integer.parseInt(text), 100);
        try {
            AppConfig.sipClient.senddtmf(text);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Inserts at the caret instead of appending. For example, text "12" with the caret at 1
        // and a press of 5 gives "152", with the caret moved to 2.
        String textTemp = originalText.substring(0, cursorPosition) + text
                + originalText.substring(cursorPosition,
                originalText.getBytes().length);
        cursorPosition++;
        dialedNumber.setText(textTemp);
        dialedNumber.setSelection(cursorPosition);
    }



    /**
     * Saves the call and its duration into the master_contacts_log table.
     */
    public void saveCallLog(){

        // The duration is the chronometer's displayed text, such as "01:23", so a call that never
        // connected stores the timer's unstarted value.
        String callname = ListCDR.lookupContactName(
                getApplicationContext(), remoteNumber);
        String spokeTime = callTimer.getText().toString();

        ContentValues values = new ContentValues();
        values.put("contact_id", remoteNumber);
        values.put("flag", "1");
        // Each save inserts a new row with noOfTimes 1 rather than updating an earlier row for the
        // same number.
        values.put("noOfTimes", Integer.valueOf(1));
        values.put("contactName", callname);
        values.put("spokeTime", spokeTime);
        values.put("lastCalledTime", Long.valueOf(System.currentTimeMillis()));
        contactsLog.open();
        contactsLog.insertRow("master_contacts_log", values);
        contactsLog.database.close();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        // The first reading after registration is skipped, so the screen is not blanked the moment
        // the activity becomes visible.
        ignoreSensor = true;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Unregistering on stop means the proximity handling only runs while the activity is
        // visible.
        sensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void finish() {
        try {
            // Covers every exit path, including endCall, so a call gets logged exactly once; any
            // failure while saving is ignored so finishing still happens.
            if (callLogged == false) {
                callLogged = true;
                saveCallLog();
            }
        }catch(Exception e){}
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home is reported as not handled instead of being passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME)
            return false;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        try{
            boolean notification = intent.getBooleanExtra("fromNotification",false);
            // A notification tap reaching an existing instance goes to LoginActivity only when no
            // active instance is recorded.
            if(notification && activeInstance == null){
                startActivity(new Intent(this, LoginActivity.class));
            }
        }catch (Exception e){}
        super.onNewIntent(intent);
    }
    /**
     * Always hides the keypad with the same slide used by onKeyPad, whatever the current state.
     */
    public void onHideKeyPad(View view) {
        ImageButton keypadButton = (ImageButton) findViewById(R.id.call_keypad);
        TranslateAnimation slide = new TranslateAnimation(0, 0, 0, keypadLayout.getHeight());
        slide.setDuration(500);
        keypadLayout.startAnimation(slide);
        keypadLayout.setVisibility(View.INVISIBLE);
        keypadShown = false;
        keypadButton.setImageResource(R.drawable.ic_keypad);
    }

    public void onSensorChanged(SensorEvent event) {
        if (ignoreSensor) {
            ignoreSensor = false;
        } else {
            float proximity = event.values[0];
            // Near means a reading from 0 up to, but not including, both 5 and the sensor's
            // maximum range. For example, with a range of 5, a reading of 0 is near and 5 is far.
            boolean mode = (proximity >= 0 &&
                    proximity < 5 &&
                    proximity < event.sensor.getMaximumRange());
            if (mode) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
            // Near dims the window to 0.1 and holds the proximity wake lock. Far releases the lock
            // and sets -1, which returns the window to the default brightness.
            float level = (float) (mode ? 0.1 : -1);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = level;
            getWindow().setAttributes(lp);
        }
    }

    public void onSettingsPad(View view) {
        // A new dialog is built on every tap. endCall dismisses only the most recent one, through
        // volumeDialog.
        volumeDialog = new Dialog(this);
        final SeekBar micSeekBar, spkSeekBar;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.volume_booster_dialog, (ViewGroup)findViewById(R.id.vol_booster_layout));
        volumeDialog.setTitle("Volume Booster");
        volumeDialog.setContentView(dialogView);

        final CheckBox micBoosterCheck = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
        final CheckBox spkBoosterCheck = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);
        micSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
        spkSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

        // Slider positions are stored as strings with a default of "100", so a non-numeric stored
        // value throws here.
        int micVolumeProgress = Integer.parseInt(prefs.getString(AppConfig.micVolumeKey, "100"));
        int spkVolumeProgress = Integer.parseInt(prefs.getString(AppConfig.spkVolumeKey, "100"));
        micSeekBar.setProgress(micVolumeProgress);
        spkSeekBar.setProgress(spkVolumeProgress);
        // A slider is enabled only when both the runtime AppConfig flag and the saved preference
        // are on.
        if (AppConfig.boosterFlag && prefs.getBoolean(AppConfig.volBoosterKey, false)) {
            micSeekBar.setEnabled(true);
            micBoosterCheck.setChecked(true);
        } else {
            micSeekBar.setEnabled(false);
            micBoosterCheck.setChecked(false);
        }
        if (AppConfig.echoFlag && prefs.getBoolean(AppConfig.spkBoosterKey, false)) {
            spkBoosterCheck.setChecked(true);
            spkSeekBar.setEnabled(true);
        } else {
            spkBoosterCheck.setChecked(false);
            spkSeekBar.setEnabled(false);
        }
        // Each check box writes both the runtime flag and its preference, and enables or disables
        // its slider to match.
        micBoosterCheck.setOnClickListener(new View.OnClickListener() {
            SeekBar seekBar1;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            {
                seekBar1 =(SeekBar)volumeDialog.findViewById(R.id.seek_volume);
            }

            public void onClick(View v) {
                if (micBoosterCheck.isChecked()) {
                    AppConfig.boosterFlag = true;
                    seekBar1.setEnabled(true);
                    editor.putBoolean(AppConfig.volBoosterKey, true);
                } else {
                    AppConfig.boosterFlag = false;
                    seekBar1.setEnabled(false);
                    editor.putBoolean(AppConfig.volBoosterKey, false);
                }
                editor.commit();
                editor.apply();
            }
        });
        spkBoosterCheck.setOnClickListener(new View.OnClickListener() {
            SeekBar seekBar1;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            {
                seekBar1 =(SeekBar)volumeDialog.findViewById(R.id.seek_spk_volume);
            }

            public void onClick(View v) {
                if (spkBoosterCheck.isChecked()) {
                    AppConfig.echoFlag = true;
                    seekBar1.setEnabled(true);
                    editor.putBoolean(AppConfig.spkBoosterKey, true);
                } else {
                    AppConfig.echoFlag = false;
                    seekBar1.setEnabled(false);
                    editor.putBoolean(AppConfig.spkBoosterKey, false);
                }
                editor.commit();
                editor.apply();
            }
        });
        micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            double scale;

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The slider maps to a gain factor of 1 plus progress/1000. For example, progress
                // 100 gives 1.1 and 0 gives 1.0. Only releasing the thumb saves the position.
                scale = 1.0 + (double)seekBar.getProgress()/1000;
                AppConfig.volumeScale = scale;
                editor.putString(AppConfig.micVolumeKey, String.valueOf(seekBar.getProgress() ));
                editor.commit();
                editor.apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Dragging updates AppConfig.volumeScale live. This slider does not save the
                // position until the touch ends.
                scale = 1.0 + (double)progress/1000;
                AppConfig.volumeScale = scale;
            }
        });

        spkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CallLandingActivity.this).edit();
            double scale;
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same mapping as the mic slider, but this one writes AppConfig.micScale and the
                // speaker volume key.
                scale = 1.0 + (double)seekBar.getProgress()/1000;
                AppConfig.micScale = scale;
                editor.putString(AppConfig.spkVolumeKey, String.valueOf(seekBar.getProgress() ));
                editor.commit();
                editor.apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                scale = 1.0 + (double)progress/1000;
                AppConfig.micScale = scale;
            }
        });
        volumeDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cleared again in case the activity is destroyed without going through endCall.
        AppConfig.callScreenActive = false;
        try{
            // Refreshes the balance and the call history through newly created fragment instances.
            // Any failure there is ignored so cleanup continues.
            DialpadFragment ins = new DialpadFragment();
            ins.refreshBalance();

            CallHistoryFragment calHis = new CallHistoryFragment();
            calHis.onAction();
        }catch (Exception e){

        }
        try {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
            // Receiver removal and the releases share the unbind's try block, and its exceptions
            // are ignored.
            unregisterReceiver(statusReceiver);
            wakeLock.release();
            toneGenerator.release();
        }catch(Exception e){}
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the ongoing-call notification so it does not outlive the screen.
            notificationManager.cancel(notificationTag, notificationId);
        }catch (Exception e){}
        super.onDestroy();
    }
}
