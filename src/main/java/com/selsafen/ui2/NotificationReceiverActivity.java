package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;

import com.selsafen.ui2.generic.AppConfig;

/**
 * The ongoing call notification's Hang Up: ends the call as the call screen's end button does.
 */
public class NotificationReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.callScreenActive && CallLandingActivity.activeInstance != null) {
            CallLandingActivity.activeInstance.endCall();
        }
        finish();
    }
}
