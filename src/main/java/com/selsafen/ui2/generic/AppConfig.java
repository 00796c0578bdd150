/*
 * Holds the app's shared static state, which other classes read and write directly with no
 * synchronisation. It covers preference key names, audio and call flags, the dialed number, the
 * dialpad view and the SIP service handle. A static table maps numeric status codes to display
 * strings, read through getStatusText. loadAccountConfig builds SipCredentials from the default
 * shared preferences, first storing default port values when they are absent. The class extends
 * Activity, but its onCreate only calls through to the superclass.
 */
package com.selsafen.ui2.generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;

import com.selsafen.audio.AudioStateHelper;
import com.selsafen.sip.SipCredentials;
import com.selsafen.ui2.contacts.CallHistoryFragment;

import sip.service.aidl.ISipService;

/**
 * Preference keys, shared static state and account loading.
 *
 */
public final class AppConfig extends Activity {

    /********************************
     * PREFERENCES KEY & VALUES
     **************************************************/
    /*******************************
     * Note : try to keep preferences key a same
     *******************************/
    public static String userHostKey = "user_host";
    /**
     * Preference key names; values saved under a key are found only under that exact string, so
     * renaming a key loses what was stored.
     */
    public static String userNameKey = "userName_preference";
    public static String passwordKey = "userName_password";
    public static String portKey = "userName_port";
    public static String realmKey = "realm";
    public static String opcodeKey = "opcode";
    public static String semiplatinumKey = "semiplatinum";
    public static String autoLoginKey = "user_autologin";
    public static String footerTextKey = "footer_text";
    public static String bgColorKey = "bgColor";
    public static String balanceUrlKey = "balance_url";
    public static String headerTextKey = "header_text";
    public static String nexgeoldKey = "nexgeold";
    public static String settingsKey = "settings";
    public static String displayNameKey = "display_name";
    public static String outboundHostKey = "outbound_host";
    public static String outboundPortKey = "outbound_port";
    public static String actionbarColorKey = "actionbar_color";
    public static String dialpadColorKey = "dialpad_color";
    public static String callButtonColorKey = "callbutton_color";
    public static String menuColorKey = "menu_color";
    public static String emailKey = "email";
    public static String gmailFirstNameKey = "gmail_firstname";
    public static String gmailProfileUrlKey = "gmail_profileurl";
    public static Bitmap profileBitmap = null;
    public static double volumeScale = 1.0;
    public static double micScale = 1.0;
    public static boolean boosterFlag = false;
    public static boolean echoFlag = false;
    // audio setting keys

    public static String volBoosterKey = ("ena_vol_booster");
    public static String spkBoosterKey = ("ena_spk_booster");
    public static String micVolumeKey = "mic_volume";
    public static String spkVolumeKey = "spk_volume";

    /**
     * Status code to message table filled by the static block; SparseArray keeps int keys without
     * boxing.
     */
    private static SparseArray<String> statusMessages = new SparseArray<String>();

    /********************************
     * CONFIG RELATED VARIABLES
     **************************************************/
    private static AudioStateHelper audioStateHelper = new AudioStateHelper();
    public static Intent launchIntent = null;
    public static boolean registerFlag = false;
    public static int callVolumeStream;
    public static String echoCancelerKey = "echocanceler";
    //call related vars
    public static String connectingText = "Connecting...";
    /**
     * Number the call screen dials. DialpadFragment, CallConfirmListener and ContactPickerActivity
     * set it before starting CallLandingActivity or switching pages.
     */
    public static String dialedNumber = "";
    public static AudioManager audioManager = null;
    /**
     * Set by ContactPickerActivity when a number is picked. DialpadFragment.setMenuVisibility
     * clears it after copying dialedNumber into the field.
     */
    public static boolean pendingDialFlag = false;
    public static Boolean muteFlag = false;
    public static boolean recordingActive = false;
    //remote sip client
    public static ISipService sipClient;
    public static Intent sipServiceIntent;
    //true while the in-call screen is up
    public static boolean callScreenActive = false;
    public static boolean accountRegistered = false;
    public static int registrationMode = 0;
    public static String accountInfoKey = "account_info";
    public static int volumeStream = AudioManager.STREAM_MUSIC;
    public static CallHistoryFragment callHistory;
    //Dialpad view, used to reach the balance and status text views
    public static View mainView = null;
    public static boolean proximityLock = false;
    public static String statusText = "";
    public static String userAgentName = "fenvovanUA";
    public static int ptime = 5;
    public static String ptimeKey = "ptime_from_oms";
    //things related to sip client
    public static String rtpModeKey = "rtpMode";
    public static String codecSettings = "001:nnrrsg:16";
    public static int rtpMode = 0;
    public static int stateActive = 1;
    public static int stateDone = 2;
    public static boolean sipStarted = false;
    public static boolean callInProgress = false;
    public static String regIdKey = "regid";
    public static String phoneNumberKey = "phonenumber";
    public static String primaryServer = "203.0.113.1:5002";
    public static String secondaryServer = "203.0.113.2:3003";
    public static boolean debugEnabled = false;
    // app related resources
    public static String appName = "imoplushd-demo";
    public static String countryCode = "310";
    public static String mainCallReceiverAction = "com.imoplushd.broadcast.maincallreceiver";
    public static String inCallReceiverAction = "com.imoplushd.broadcast.incallreceiver";

    static {
        // getStatusText returns null for any code not put here, and DialpadFragment.showStatus
        // ignores null.
        statusMessages.put(1001, "Offline");
        statusMessages.put(200, "Connected");
        statusMessages.put(2007, "Refused");
        statusMessages.put(180, "Ringing");
        statusMessages.put(2004, "Bye");
        statusMessages.put(487, "Disconnected");
        statusMessages.put(2006, "Timeout");
        statusMessages.put(408, "Timeout");
        statusMessages.put(0, "Trying...");
        statusMessages.put(183, "In call");
        statusMessages.put(2011, "Incoming call...");
        // put replaces an existing key, so this overrides the earlier 183 entry: 183 reads
        // 'Ringing...', not 'In call'.
        statusMessages.put(183, "Ringing...");
        // Likewise overrides the first 487 entry, leaving 'Call Disconnected'.
        statusMessages.put(487, "Call Disconnected");
        //custom messages
        statusMessages.put(403, "password wrong");
        statusMessages.put(500, "Service Unavailable");
        statusMessages.put(520, "Opcode Expired");
        statusMessages.put(404, "Not Found");
        statusMessages.put(521, "Please Wait");
        statusMessages.put(503, "Server Unavailable");


    }

    /**
     * Loads the account settings from the default preferences.
     *
     * @param context context
     */
    public static SipCredentials loadAccountConfig(Context context) {

        // Strings missing from preferences default to empty; only the two ports get stored
        // defaults.
        SipCredentials creds = new SipCredentials();

        // load the account definitions and apply to the SipCredentials object
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        creds.userName = preferences.getString(AppConfig.userNameKey, "");
        creds.password = preferences.getString(AppConfig.passwordKey, "");
        creds.displayName = preferences.getString(AppConfig.displayNameKey, "");
        creds.host = preferences.getString(AppConfig.userHostKey, "");

        String tmpport = "";
        try {
            tmpport = preferences.getString(AppConfig.outboundPortKey, "");

            // An empty or missing outbound port is saved as '345' before being parsed below.
            if ("".equals(tmpport)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(AppConfig.outboundPortKey, "345");
                editor.commit();
                editor.apply();
            }

            tmpport = preferences.getString(AppConfig.portKey, "");
            // Same for the main port, which is saved as '5060'.
            if ("".equals(tmpport)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(AppConfig.portKey, "5060");
                editor.commit();
                editor.apply();
            }

            // Parsing throws on a non-numeric stored port. The catch then leaves every field after
            // the failing parse unset, including enabled, and the partly filled credentials are
            // still returned.
            creds.port = Integer.parseInt(preferences.getString(AppConfig.portKey, "5060"));
            creds.outboundHost = preferences.getString(AppConfig.outboundHostKey, "");
            creds.outboundPort = Integer.parseInt(preferences.getString(AppConfig.outboundPortKey, "2005"));
            creds.opcode = preferences.getString(AppConfig.opcodeKey, "");
            creds.realm = preferences.getString(AppConfig.realmKey, "");
            creds.phoneNumber = preferences.getString(AppConfig.phoneNumberKey, "");
            creds.enabled = true;

        } catch (Exception e) {
            e.getMessage();
        }

        return creds;
    }

    /**
     * Returns the message for a status code, or null when the code has no entry, for example 201.
     */
    public static String getStatusText(int sc) {
        return statusMessages.get(sc);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
