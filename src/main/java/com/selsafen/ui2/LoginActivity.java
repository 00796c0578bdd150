/*
 * Login screen that binds the SIP service, takes an opcode and credentials, and turns the server's
 * reply into stored account settings before handing over to MainActivity. onCreate binds
 * SipService, registers udpReceiver, reads manifest meta-data and saved preferences, and goes
 * straight to MainActivity when auto-login is on and an opcode is stored. submit saves the typed
 * values, records the opcode in the local database and asks the service to fetch from the primary
 * server. udpReceiver handles the broadcast that carries the status, retries once on the secondary
 * server, and on success saves host, port, media and text settings and calls registerAccount.
 * onServiceConnected starts the SIP user agent once per process and registers at once when
 * auto-login is set with a saved user name. Default SharedPreferences, static AppConfig fields and
 * this class's static opcode and credential fields are the state these steps share.
 */
package com.selsafen.ui2;

import sip.service.aidl.ISipService;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.imoplushd.demo.R;
import com.fenvovan.service.SipService;
import com.selsafen.account.CallLogHelper;
import com.selsafen.sip.SipCredentials;
import com.selsafen.ui2.generic.AppConfig;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    /**
     * Set to the latest created instance in onCreate and never cleared here.
     */
    public static LoginActivity instance;

    /**
     * Application context captured in onCreate; registerAccount passes it to
     * AppConfig.loadAccountConfig, so onCreate must run before any registration.
     */
    public static Context appContext;

    /**
     * Handles broadcasts for AppConfig.mainCallReceiverAction by their "udpstatus" extra: 200
     * means a reply body to parse, 500 a rejected opcode, and any other value a failed attempt
     * that gets one retry.
     */
    private final BroadcastReceiver udpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no "udpstatus" extra read as -1 and are ignored.
            if (intent.getIntExtra("udpstatus", -1) != -1) {
                int status = intent.getIntExtra("udpstatus", -1);
                // Final so the worker thread below can read the reply text.
                final String UdpResponse = intent.getStringExtra("udpresponse");
                if (status == 200) {
                    // JSON parsing and preference writes run on a new thread, and every change to
                    // views, dialogs and the activity itself is posted back with runOnUiThread.
                    Thread inThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // A reply without any key that getString asks for throws
                                // JSONException here, which lands in the outer catch and shows the
                                // "Cannot obtain Brand Pin" toast.
                                JSONObject jObject = new JSONObject(UdpResponse);
                                SharedPreferences.Editor settings = PreferenceManager
                                        .getDefaultSharedPreferences(LoginActivity.this).edit();
                                // The reply has its own "status" field; only the text "200" counts
                                // as a valid opcode, and anything else takes the "Invalid opcode!"
                                // branch.
                                String OpcodeValidationStatus = jObject.getString("status");
                                if (OpcodeValidationStatus.equals("200")) {
                                    // The "ptime" field holds a second JSON object as text, so it
                                    // is parsed again, for example
                                    // {"rtpmode":"1","pjptime":"20,30"}.
                                    String ptimeField = jObject.getString("ptime").trim();
                                    JSONObject mediaSettings = new JSONObject(ptimeField);
                                    // isNull is true both for a missing key and for a JSON null,
                                    // so media settings change only when both keys have values;
                                    // otherwise rtpMode and pjpTime keep their current values.
                                    if (!mediaSettings.isNull("rtpmode") && !mediaSettings.isNull("pjptime")) {
                                        // Only the exact text "1" turns RTP mode on; any other
                                        // value stores "0".
                                        if (mediaSettings.getString("rtpmode").equals("1")) {
                                            rtpMode = 1;
                                            settings.putString(AppConfig.rtpModeKey, "1");
                                        } else {
                                            rtpMode = 0;
                                            settings.putString(AppConfig.rtpModeKey, "0");
                                        }
                                        if(!mediaSettings.isNull("pjptime"))
                                        {
                                            // Only the first entry of the comma list is used:
                                            // "20,30" gives pjpTime 20. A first entry that isn't a
                                            // number throws and ends in the outer catch.
                                            String ptimes[] = mediaSettings.getString("pjptime").split(",");
                                            pjpTime =Integer.parseInt(ptimes[0]);
                                            settings.putString(AppConfig.ptimeKey,String.valueOf(pjpTime));
                                        }
                                    }
                                    settings.commit();
                                    settings.apply();
                                    // The static AppConfig values are updated too, so the UA start
                                    // in registerAccount uses the new media settings without
                                    // reading preferences again.
                                    AppConfig.rtpMode = rtpMode;
                                    AppConfig.ptime = pjpTime;
                                    String hostname = jObject.getString("sip").trim();
                                    // "host:5070" gives sipHost "host" and sipPort "5070". A value
                                    // without a colon sets only sipHost, and sipPort keeps its
                                    // last value (null on a first login).
                                    if (hostname.indexOf(":") != -1) {
                                        try {
                                            sipHost = hostname.split(":")[0];
                                            sipPort = hostname.split(":")[1];
                                        } catch (Exception e) {
                                        }
                                    } else
                                        sipHost = hostname;

                                    // For a JSON null, getString returns the text "null", so a
                                    // null footer leaves the previous footer in place instead of
                                    // storing that word.
                                    if (!jObject.getString("footer").trim().equals("null"))
                                        footer = jObject.getString("footer").trim();

                                    hostname = jObject.getString("outBound").trim();

                                    // An outbound value without a colon leaves outboundHost and
                                    // outboundPort unchanged.
                                    if (hostname.indexOf(":") != -1) {
                                        try {
                                            outboundHost = hostname.split(":")[0];
                                            outboundPort = hostname.split(":")[1];
                                        } catch (Exception e) {
                                        }
                                    }
                                    if (!jObject.getString("header").trim().equals("null"))
                                        header = jObject.getString("header").trim();
                                    final String balanceUrl = jObject.getString("balance").trim();
                                    // Second stage: save the parsed values and register on the UI
                                    // thread, because this part dismisses the dialog and finishes
                                    // the activity.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                SharedPreferences.Editor settings = PreferenceManager
                                                        .getDefaultSharedPreferences(LoginActivity.this).edit();

                                                settings.putBoolean(AppConfig.autoLoginKey, true);
                                                // Android's putString with a null value removes the
                                                // key, so a host received without a port deletes any
                                                // stored port.
                                                settings.putString(AppConfig.portKey, sipPort);
                                                settings.putString(AppConfig.opcodeKey, opcode);
                                                settings.putString(AppConfig.userHostKey, sipHost);
                                                settings.putString(AppConfig.outboundHostKey, outboundHost);
                                                settings.putString(AppConfig.outboundPortKey, outboundPort);
                                                settings.putString(AppConfig.footerTextKey, footer);
                                                settings.putString(AppConfig.headerTextKey, header);
                                                settings.putString(AppConfig.balanceUrlKey, balanceUrl);
                                                settings.commit();
                                                settings.apply();
                                                // The returned credentials are discarded; the call
                                                // is made for the default ports it may write into
                                                // preferences.
                                                readSettings(getApplicationContext());
                                                // Read back from the preferences just committed, so
                                                // this is the sipHost parsed above; registration
                                                // runs only when a host is stored.
                                                storedHost = prefs.getString(AppConfig.userHostKey, null);
                                                if (storedHost != null)
                                                    registerAccount();
                                                if (progressDialog != null) {
                                                    // This code already runs on the UI thread, and
                                                    // runOnUiThread then runs the dismissal immediately.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                                }

                                                // registerAccount also calls finish on success; this
                                                // second call still closes the screen when
                                                // registration threw and was caught inside it.
                                                finish();

                                            } catch (Exception e) {
                                                if (progressDialog != null) {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                                }
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog != null) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                            }
                                            // Clears the opcode box and shows the opcode button
                                            // again so the user can retry; the box stays hidden
                                            // when the manifest provides the opcode.
                                            Toast.makeText(getApplicationContext(), "Invalid opcode!", Toast.LENGTH_LONG).show();
                                            opText.setText("");
                                            opButton.setVisibility(View.VISIBLE);
                                            if (predefinedOpcode != null) {
                                                opText.setVisibility(View.GONE);
                                            } else {
                                                opText.setVisibility(View.VISIBLE);
                                            }

                                        }
                                    });
                                }

                            } catch (Exception e) {
                                // Reached for malformed JSON, missing keys or a non-numeric ptime
                                // in the reply.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressDialog.dismiss();
                                                }
                                            });
                                        }
                                        Toast.makeText(getApplicationContext(), "Sorry, Cannot obtain Brand Pin", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    });
                    inThread.start();
                } else if (status == 500) {
                    // A rejected opcode turns auto-login off, so the next launch doesn't skip this
                    // screen with the rejected values.
                    SharedPreferences.Editor settings = PreferenceManager
                            .getDefaultSharedPreferences(LoginActivity.this).edit();
                    settings.putBoolean(AppConfig.autoLoginKey, false);
                    settings.commit();
                    settings.apply();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                // The preference write is repeated here, inside the dialog
                                // dismissal.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SharedPreferences.Editor settings = PreferenceManager
                                                .getDefaultSharedPreferences(LoginActivity.this).edit();
                                        settings.putBoolean(AppConfig.autoLoginKey, false);
                                        settings.commit();
                                        settings.apply();
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                            Toast.makeText(getApplicationContext(), "Invalid opcode!", Toast.LENGTH_LONG).show();

                        }
                    });
                } else {
                    // Any other status: retry once on the secondary server, then give up.
                    if (!fetchPending) {
                        // Marks that the secondary server has been tried; the next non-200,
                        // non-500 status then takes the else branch and gives up.
                        fetchPending = true;
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(LoginActivity.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        // Without a network the retry is skipped, but fetchPending stays true, so
                        // the next failing status goes straight to "Service Unavailable".
                        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
                            try {
                                // An exception here, such as sipService still being null, is
                                // ignored, and the progress dialog stays up.
                                sipService.fetch(AppConfig.secondaryServer, opcode);
                            } catch (Exception e) {
                            }
                        } else {
                            if (progressDialog != null)
                                progressDialog.dismiss();
                            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Reset so a later submit gets its own single retry on the secondary
                        // server.
                        fetchPending = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SharedPreferences.Editor settings = PreferenceManager
                                                    .getDefaultSharedPreferences(LoginActivity.this).edit();
                                            // Auto-login is turned off when both servers fail, the
                                            // same as for a rejected opcode.
                                            settings.putBoolean(AppConfig.autoLoginKey, false);
                                            settings.commit();
                                            settings.apply();
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                                Toast.makeText(getApplicationContext(), "Service Unavailable", Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                }
            }
        }
    };


    /**
     * The receiver registered and the service bound in onCreate are let go, whether or not the
     * service ever connected.
     */
    public void onDestroy() {

        // the database is opened only by submit; auto-login finishes before any
        if (dbHelper.database != null)
            dbHelper.database.close();
        try {
            unregisterReceiver(udpReceiver);
            unbindService(sipConnection);
            serviceBound = false;
        } catch (Exception e) {

        }

        if (progressDialog != null)
            progressDialog.dismiss();
        super.onDestroy();

    }

    /**
     * Stops a task posted to handler from running after the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        if (handler != null) {
            handler.removeCallbacks(pendingTask);
        }
        super.onPause();
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; submit and the retry
     * catch the exception a call on null would throw.
     */
    ISipService sipService;
    /**
     * Links the service binding made in onCreate to this screen: on connection it starts the SIP
     * UA and may register at once.
     */
    ServiceConnection sipConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            sipService = ISipService.Stub
                    .asInterface(localBinder);
            try {
                // loadLib is called on every connection, before the UA start and registration that
                // come after it.
                sipService.loadLib();
                // AppConfig.sipStarted is static, so the UA is started once per process even when
                // this activity is created again.
                if (!AppConfig.sipStarted) {
                    try {
                        // Defaults when nothing is stored: echo canceller "0", RTP mode "0", ptime
                        // "5", the same values that rtpMode and pjpTime start with in this class.
                        Integer echoStatus = Integer.parseInt(prefs.getString(AppConfig.echoCancelerKey, "0"));
                        AppConfig.rtpMode = Integer.parseInt(prefs.getString(AppConfig.rtpModeKey, "0"));
                        AppConfig.ptime = Integer.parseInt(prefs.getString(AppConfig.ptimeKey, "5"));
                        sipService.startSipUA(AppConfig.appName,AppConfig.ptime,AppConfig.rtpMode, echoStatus);
                    } catch (Exception s) {
                    }
                    // Set even when startSipUA threw, so a failed start is not retried on a later
                    // connection.
                    AppConfig.sipStarted = true;
                }
                // Auto-login here needs a non-blank user name read in onCreate; the media settings
                // are read again from preferences first so registerAccount uses saved values.
                if(autoLogin && userName!=null && ! userName.trim().equals(""))
                {
                    try
                    {
                        AppConfig.rtpMode = Integer.parseInt(prefs.getString(AppConfig.rtpModeKey, "0"));
                        AppConfig.ptime = Integer.parseInt(prefs.getString(AppConfig.ptimeKey, "5"));
                        registerAccount();
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            } catch (RemoteException e) {

                e.printStackTrace();
            }
            // Set even when a RemoteException was thrown above.
            serviceBound = true;
        }

        // Called when the service process goes away; submit then fails with "Service Unavailable"
        // until the binding connects again.
        public void onServiceDisconnected(ComponentName arg0) {
            sipService = null;
            serviceBound = false;
        }
    };

    /**
     * Builds SipCredentials from default preferences and may write default ports there first. It
     * is static and needs only a Context, so it can run before this activity exists.
     */
    public static SipCredentials readSettings(Context context) {
        SipCredentials credentials = new SipCredentials();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The four text fields are read before the try, so they are filled even when a later step
        // fails.
        credentials.userName = settings.getString(AppConfig.userNameKey, "");
        credentials.password = settings.getString(AppConfig.passwordKey, "");
        credentials.displayName = settings.getString(AppConfig.displayNameKey, "");
        credentials.host = settings.getString(AppConfig.userHostKey, "");
        try {
            // Fill in default ports when none are stored yet
            if (settings.getString(AppConfig.portKey, "") == "") {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(AppConfig.portKey, "5060");
                editor.commit();
                editor.apply();
            }
            if (settings.getString(AppConfig.outboundPortKey, "") == "") {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString(AppConfig.outboundPortKey, "345");
                editor.commit();
                editor.apply();
            }
            // A stored port that isn't a number makes parseInt throw, so the later fields are not
            // filled and loaded is not set to true.
            credentials.port = Integer.parseInt(settings.getString(AppConfig.portKey, "5060"));
            credentials.outboundHost = settings.getString(AppConfig.outboundHostKey, "");
            // Falls back to 2005 only when the key is missing at read time.
            credentials.outboundPort = Integer.parseInt(settings.getString(AppConfig.outboundPortKey, "2005"));
            credentials.opcode = settings.getString(AppConfig.opcodeKey, "");
            credentials.displayName = settings.getString(AppConfig.displayNameKey, "");
            credentials.accountInfo = settings.getString(AppConfig.accountInfoKey, "");
            // Set last, so loaded is true only when every read above succeeded.
            credentials.loaded = true;
        } catch (Exception e) {
            e.getMessage();
        }
        return credentials;
    }

    /**
     * Builds the registrar and outbound addresses from AppConfig.loadAccountConfig. It starts the UA
     * again, registers, and then replaces this screen with MainActivity. On any exception the
     * login screen stays open.
     */
    public final void registerAccount() {
        try {
            // registrar and outbound below are built from these loaded values.
            SipCredentials credentials = AppConfig.loadAccountConfig(appContext);
            String host = credentials.host;
            // The port is only appended when it differs from the SIP default
            String registrar = credentials.port != 5060 ? credentials.host + ":" + credentials.port : host;
            // The outbound address always carries a port, for example outboundHost followed by
            // ":345".
            String outbound = credentials.outboundHost + ":" + credentials.outboundPort;
            Integer echoStatus = Integer.parseInt(prefs.getString(AppConfig.echoCancelerKey, "0"));
            // The UA is started again here with the current AppConfig media values even when
            // onServiceConnected already started it, so media settings from a new server reply
            // take effect.
            sipService.startSipUA(AppConfig.appName, AppConfig.ptime, AppConfig.rtpMode, echoStatus);
            sipService.register(credentials.displayName, credentials.userName, credentials.password, registrar,
                    outbound, credentials.opcode, AppConfig.registrationMode);
            // Set only after register returned without an exception.
            AppConfig.accountRegistered = true;
            // The activity is finished before MainActivity starts, so Back from MainActivity
            // doesn't return to this screen.
            finish();
            startActivity(new Intent(this, MainActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The intent used to bind SipService in onCreate.
     */
    Intent serviceIntent;

    private CheckBox showPasswordBox = null;

    /**
     * Input fields from R.layout.startactivity; opText holds the opcode without its country
     * prefix.
     */
    EditText usernameField, passwordField, opText, dispNameField;
    /**
     * The opcode button is shown again after a rejected opcode.
     */
    Button opButton;

    private CheckBox autoLoginBox = null;

    SharedPreferences prefs = null;

    private CallLogHelper dbHelper;

    /**
     * Host saved by a successful fetch; the receiver reads it back to decide whether to register.
     */
    String storedHost = null;

    /**
     * enteredOpcode is what submit sends, with AppConfig.countryCode in front; predefinedOpcode
     * comes from the manifest "op" value when "platinum" is "true"; brand and savedToken are read
     * here but not used further in this class.
     */
    String enteredOpcode, predefinedOpcode = null, brand = null, savedToken = null;

    /**
     * Copy of the stored auto-login flag from onCreate; onServiceConnected checks it before
     * registering.
     */
    boolean autoLogin = false;

    Handler handler;

    ApplicationInfo appInfo;

    Runnable pendingTask;

    ProgressDialog progressDialog;

    /**
     * Media settings from the latest server reply, starting at the same defaults used when nothing
     * is stored.
     */
    int rtpMode = 0, pjpTime = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);
        // permitAll turns off StrictMode thread checks for the main thread, so the blocking work
        // done on it, such as the database query in submit, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        serviceIntent = new Intent(LoginActivity.this,
                SipService.class);
        // The service is created if it is not already running. The result arrives later in
        // sipConnection.
        bindService(serviceIntent, sipConnection, Context.BIND_AUTO_CREATE);
        // Registered before any fetch can be requested, so a status broadcast sent after submit
        // reaches udpReceiver.
        IntentFilter udpFilter = new IntentFilter(AppConfig.mainCallReceiverAction);
        // From API 33 the receiver gets the RECEIVER_NOT_EXPORTED flag, so other apps can't
        // deliver this action to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(udpReceiver, udpFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(udpReceiver, udpFilter);
        }

        // Both statics are set before prefs and views are read, so registerAccount has a context
        // as soon as the service connects.
        appContext = getApplicationContext();
        instance = this;

        prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        storedHost = prefs.getString(AppConfig.userHostKey, null);

        // Static field; submit also sets it, and a stored value turns on auto-login skipping at
        // the end of onCreate.
        opcode = prefs.getString(AppConfig.opcodeKey, null);

        savedToken = prefs.getString(AppConfig.regIdKey, null);

        showPasswordBox = (CheckBox) findViewById(R.id.showpassword);

        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        dispNameField = (EditText) findViewById(R.id.dispName);
        autoLoginBox = (CheckBox) findViewById(R.id.autologin);
        opButton = (Button) findViewById(R.id.opButton);
        opText = (EditText) findViewById(R.id.opTxt);
        AppConfig.boosterFlag = prefs.getBoolean(AppConfig.volBoosterKey, false);
        AppConfig.echoFlag = prefs.getBoolean(AppConfig.spkBoosterKey, false);
        // Stored percentages map to a scale above 1: "100" gives 100/1000 + 1 = 1.1, and "0" gives
        // 1.0.
        AppConfig.volumeScale = (Double
                .parseDouble(prefs.getString(AppConfig.micVolumeKey, "100")) / 1000)
                + 1;
        AppConfig.micScale = (Double
                .parseDouble(prefs.getString(AppConfig.spkVolumeKey, "100")) / 1000)
                + 1;

        findViewById(R.id.version);

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // All spaces are removed from the saved values: "ab c" becomes "abc", matching how submit
        // stores them.
        autoLogin = settings.getBoolean(AppConfig.autoLoginKey, false);
        userName = settings.getString(AppConfig.userNameKey, "").toString().replace(" ", "");
        password = settings.getString(AppConfig.passwordKey, "").toString().replace(" ", "");
        dispName = settings.getString(AppConfig.displayNameKey, "").toString().replace(" ", "");

        // Created here but opened only in submit.
        dbHelper = new CallLogHelper(LoginActivity.this);

        // Saves the auto-login choice as soon as it is toggled; submit writes the checkbox state
        // again.
        autoLoginBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean isChecked) {
                        SharedPreferences.Editor settings = PreferenceManager
                                .getDefaultSharedPreferences(LoginActivity.this)
                                .edit();
                        if (isChecked) {
                            settings.putBoolean(AppConfig.autoLoginKey, true);
                            settings.commit();
                            settings.apply();
                        } else {
                            settings.putBoolean(AppConfig.autoLoginKey, false);
                            settings.commit();
                            settings.apply();
                        }
                    }
                });

        showPasswordBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton arg0,
                                                 boolean isChecked) {
                        // Switches the password field between visible text and masked input
                        // without clearing it.
                        if (isChecked) {
                            passwordField
                                    .setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        } else {
                            passwordField
                                    .setInputType(InputType.TYPE_CLASS_TEXT
                                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                    }
                });

        try {

            appInfo = getApplicationContext().getPackageManager().
                    getApplicationInfo(getApplicationContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            // Manifest meta-data: bgColor, platinum, brand and settings are read as text, and "op"
            // only when platinum is "true".
            String bgColor = appInfo.metaData.get("bgColor").toString();
            String platinum = appInfo.metaData.get("platinum").toString().trim();
            brand = appInfo.metaData.getString("brand").toString();
            String settingsStatus = appInfo.metaData.get("settings").toString().trim();
            SharedPreferences.Editor df = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
            // A predefined opcode is a "semi-platinum" build, which hides the opcode box below so
            // submit uses the manifest value.
            if (platinum.equals("true")) {
                predefinedOpcode = appInfo.metaData.get("op").toString();
                df.putBoolean(AppConfig.semiplatinumKey, true);
                df.commit();
                df.apply();
            } else {
                df.putBoolean(AppConfig.semiplatinumKey, false);
                df.commit();
                df.apply();
            }

            // The literal text "null" in meta-data stores a null color, which removes the key.
            if (bgColor == null || bgColor.equals("null")) {
                df.putString(AppConfig.bgColorKey, null);
                df.commit();
                df.apply();
            } else {
                df.putString(AppConfig.bgColorKey, bgColor);
                df.commit();
                df.apply();
            }
            if (predefinedOpcode != null) {
                opText.setVisibility(View.GONE);
            }

            // Stores whether settings are enabled, based on the manifest "settings" value being
            // exactly "true".
            if (settingsStatus.equals("true")) {
                df.putBoolean(AppConfig.settingsKey, true);
                df.commit();
                df.apply();
            } else {
                df.putBoolean(AppConfig.settingsKey, false);
                df.commit();
                df.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }
        // The form is filled only when an opcode was saved by an earlier submit.
        if (opcode != null) {
            // Shows the stored opcode from its fourth character on; submit stores
            // AppConfig.countryCode in front of what the user typed.
            opText.setText(opcode.substring(3, opcode.length()));

            usernameField.setText(userName);
            passwordField.setText(password);
            dispNameField.setText(dispName);
        }
        // With auto-login and a stored opcode the screen closes straight away and opens
        // MainActivity; registration is left to onServiceConnected or to MainActivity.
        if (autoLogin) {
            if (opcode != null) {
                finish();
                startActivity(new Intent(this, MainActivity.class));
            }
        }
    }

    /**
     * Click handler that only shows a toast; it starts no registration.
     */
    public void register(View v) {
        Toast.makeText(getApplicationContext(), "We Will Activate Soon !",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Click handler for login: checks the opcode and credentials, saves them, records the opcode
     * in the database and asks the service to fetch account data, leaving the result to
     * udpReceiver.
     */
    public void submit(View v) {

        enteredOpcode = "";

        // A manifest opcode always overrides whatever is in the hidden opcode box.
        if (predefinedOpcode != null) {
            enteredOpcode = predefinedOpcode;
        } else {
            enteredOpcode = opText.getText().toString();
        }

        // Each check shows an info dialog and returns without saving anything or contacting the
        // server.
        if (enteredOpcode.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter opcode !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (usernameField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info");
            builder.setMessage("Please enter credentials !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {

                                }
                            });
            AlertDialog alert;
            alert = builder.create();
            alert.show();
        } else {

            // The country code is added to a manifest opcode as well as a typed one.
            enteredOpcode = AppConfig.countryCode + enteredOpcode;
            savedToken = prefs.getString(AppConfig.regIdKey, null);
            SharedPreferences.Editor settings = PreferenceManager
                    .getDefaultSharedPreferences(LoginActivity.this).edit();
            settings.putString(AppConfig.opcodeKey, enteredOpcode);
            settings.putString(AppConfig.userNameKey, usernameField.getText().toString().replace(" ", ""));
            settings.putString(AppConfig.displayNameKey, dispNameField.getText().toString().replace(" ", ""));
            settings.putString(AppConfig.passwordKey, passwordField.getText().toString().replace(" ", ""));
            if (autoLoginBox.isChecked()) {
                settings.putBoolean(AppConfig.autoLoginKey, true);
            } else {
                settings.putBoolean(AppConfig.autoLoginKey, false);
            }
            // commit writes synchronously, so prefs read back the new user name below.
            settings.commit();
            settings.apply();
            // The dialog stays up until udpReceiver, a failed fetch or onDestroy dismisses it.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Please wait loading...");
            progressDialog.show();
            // The static fields take the new values, which the retry in udpReceiver and later
            // registrations use.
            opcode = enteredOpcode;
            userName = usernameField.getText().toString().replace(" ", "");
            password = passwordField.getText().toString().replace(" ", "");
            String un = prefs.getString(AppConfig.userNameKey, "");
            // sqlEscapeString wraps each value in single quotes and doubles any quote inside, so
            // an opcode like a'b becomes 'a''b' in the query.
            dbHelper.lastQuery = "select * from opcode where opcode=" + DatabaseUtils.sqlEscapeString(opcode)
                    + " and userName=" + DatabaseUtils.sqlEscapeString(un);
            dbHelper.open();
            Cursor c = dbHelper.runQuery(dbHelper.lastQuery);
            int rowCount = c.getCount();
            c.close();

            // Each opcode and user name pair is added once, with serverSent "pending" and the
            // current time in milliseconds.
            if (rowCount == 0) {
                ContentValues val = new ContentValues();

                val.put("opcode", opcode);
                val.put("userName", un);
                val.put("serverSent", "pending");
                val.put("time", System.currentTimeMillis());
                dbHelper.open();
                dbHelper.insertRow("opcode", val);
                dbHelper.database.close();

            }
            ConnectivityManager cm = (ConnectivityManager) getSystemService(LoginActivity.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // The fetch is attempted only with a connected and available network; the receiver's
            // retry checks the same three conditions.
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
                try {
                    sipService.fetch(AppConfig.primaryServer, opcode);
                } catch (Exception e) {
                    // the service is not connected yet, or it failed: no answer will come
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Service Unavailable", Toast.LENGTH_LONG).show();
                }
            } else {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static String opcode = null, userName = null, password = null, dispName = null;

    public static String gcmAndUrlKey = "gcm_and_url";
    public static String storeUpdateKey = "storeupdate";
    /**
     * serviceBound follows the binding state; fetchPending is true after the primary server failed
     * and the secondary was asked.
     */
    boolean serviceBound = false, fetchPending = false;
    /**
     * Server texts and addresses parsed by udpReceiver; they stay null until a reply sets them and
     * then keep their last values.
     */
    String footer = null;
    String spareValue = null;
    String header = null;
    String sipPort = null;
    String sipHost = null;
    String outboundHost = null;
    String outboundPort = null;

    }
