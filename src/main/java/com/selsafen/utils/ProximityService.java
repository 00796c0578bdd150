package com.selsafen.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Runs for the length of a call and holds the proximity wake lock, so the screen turns off while
 * the phone is at the ear.
 */
public final class ProximityService extends Service {

    private PowerManager.WakeLock proximityLock;

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityService");
        proximityLock.setReferenceCounted(false);
        proximityLock.acquire();
    }

    @Override
    public void onDestroy() {
        proximityLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
