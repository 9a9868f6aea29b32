/*
 * Keeps at most one wake lock for a call at a time. It is full (screen on and waking the device),
 * proximity (screen off while the sensor is covered) or partial (CPU only). Each request method
 * funnels into request, which keeps a lock already held at the same level and otherwise releases
 * the old lock before acquiring the new one. The lock and its level are shared state that only
 * synchronized methods change, so the owner calls releaseWakeLocks when the call ends.
 */
package com.belrito.android.common.task;

import android.content.Context;
import android.os.PowerManager;

import com.belrito.android.utils.Log;

/**
 * Holds the one wake lock a call needs: full (screen on: video, ringing, speaker),
 * proximity (screen off near the ear) or partial (CPU only).
 */
public class WakeLockManager {

    private static final String TAG = Log.getTagClient(WakeLockManager.class);

    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Level of the held lock, or -1 when no lock is held.
     */
    private int currentLevel = -1;

    public WakeLockManager(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public void requestFullWakeLock() {
        // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on at once, instead of only
        // keeping it on if it already is.
        request(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
    }

    public void requestPartialWakeLock() {
        request(PowerManager.PARTIAL_WAKE_LOCK);
    }

    public void requestProximityWakeLock() {
        // Devices without proximity support fall back to a partial lock, so the CPU still keeps
        // running.
        if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            request(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        } else {
            requestPartialWakeLock();
        }
    }

    /**
     * Safe to call with nothing held, and callable more than once.
     */
    public synchronized void releaseWakeLocks() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            Log.d(TAG, "released wake lock " + currentLevel);
            wakeLock = null;
            currentLevel = -1;
        }
    }

    private synchronized void request(int level) {
        // Requesting the level already held is a no-op, so repeated calls don't churn the lock.
        if (powerManager == null || (wakeLock != null && currentLevel == level && wakeLock.isHeld())) {
            return;
        }
        // Only one lock may be held, so the previous one, of any level, is released first.
        releaseWakeLocks();
        wakeLock = powerManager.newWakeLock(level, "uc:call" + level);
        // Without reference counting, the single release in releaseWakeLocks frees the lock
        // however often it was acquired.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        currentLevel = level;
        Log.d(TAG, "acquired wake lock " + level);
    }
}
