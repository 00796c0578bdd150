/*
 * Sets up the main screen. In onCreate it publishes itself and the application context in static
 * fields that other code reads, tints the action bar, registers a receiver for registration
 * results, binds to SipService and fills the pager. When the binding connects, the service's AIDL
 * proxy is stored in AppConfig.sipClient, where the call screen finds it. onDestroy undoes the
 * receiver and the binding made in onCreate. The options menu opens the call records, settings,
 * colour chooser and about screens; settings appears only when a preference flag is set.
 */
package com.selsafen.ui2;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.imoplushd.demo.R;
import com.fenvovan.service.SipService;
import com.selsafen.ui2.adapter.MainPagerAdapter;
import com.selsafen.ui2.contacts.DialpadFragment;
import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.generic.ContactPickerActivity;
import com.selsafen.ui2.generic.CustomViewPager;
import com.selsafen.ui2.listener.DialerListener;
import com.selsafen.utils.MiscUtils;

import sip.service.aidl.ISipService;

/**
 * The main screen: dialpad, contacts and history pages, the balance, the menu, and the SIP
 * service that the call screen uses.
 */
public class MainActivity extends ContactPickerActivity {

    public static MainActivity instance;
    public static Context appContext;
    public static CustomViewPager viewPager;

    DialerListener statusNotifier = new DialpadFragment();

    // registration results of SipService (SipService.sendMessageToMain)
    private final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose "from" extra is "REG" are handled. Status 200 shows
            // "Registered". Any other code, or -1 when the extra is absent, is turned into text by
            // AppConfig.getStatusText.
            if ("REG".equals(intent.getStringExtra("from"))) {
                int statusCode = intent.getIntExtra("statusCode", -1);
                statusNotifier.showStatus(statusCode == 200 ? "Registered" : AppConfig.getStatusText(statusCode));
            }
        }
    };

    private final ServiceConnection sipConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // asInterface wraps the binder so calls reach the service. Until this callback runs,
            // sipClient keeps whatever value it had before, so code that dials must cope with a
            // missing client.
            AppConfig.sipClient = ISipService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // This has to be set before the next line but one, because MiscUtils.getThemeColor reads
        // the preferences through appContext.
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MiscUtils.getThemeColor()));
        AppConfig.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        registerReceiver(registrationReceiver, new IntentFilter(AppConfig.mainCallReceiverAction));
        // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later,
        // through sipConnection, not during this call.
        bindService(new Intent(this, SipService.class), sipConnection, Context.BIND_AUTO_CREATE);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The settings entry is shown only when the boolean under AppConfig.settingsKey is true;
        // the default of false hides it.
        menu.findItem(R.id.action_settings).setVisible(PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(AppConfig.settingsKey, false));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_call_records:
                startActivity(new Intent(this, ListCDR.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsPreferenceActivity.class));
                return true;
            case R.id.action_colors:
                startActivity(new Intent(this, ColorChooserActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // These two calls mirror the registerReceiver and bindService calls in onCreate, so each
        // is undone exactly once.
        unregisterReceiver(registrationReceiver);
        unbindService(sipConnection);
        super.onDestroy();
    }
}
