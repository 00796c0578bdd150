package com.selsafen.utils;

import android.os.PowerManager;

/**
 * Keeps the CPU awake while SipService's executor has tasks: one hold per queued task.
 */
public final class SipWakeLock {

    private final PowerManager.WakeLock wakeLock;

    public SipWakeLock(PowerManager powerManager) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SipService:executor");
        wakeLock.setReferenceCounted(true);
    }

    public synchronized void acquire(Runnable task) {
        wakeLock.acquire();
    }

    public synchronized void release(Runnable task) {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
