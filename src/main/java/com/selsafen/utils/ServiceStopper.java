/*
 * Stops ProximityService; its onDestroy then releases the proximity wake lock.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;

public final class ServiceStopper {

    public static void stopProximityService(Context context) {
        context.stopService(new Intent(context, ProximityService.class));
    }
}
