/*
 * Starts a repeating vibration for an incoming call when the ringer mode and the
 * vibrate-when-ringing system setting allow it, and stops it on request. Because the pattern
 * loops, cancelVibrate must be called to end it.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Class Vibration, handles the vibration new incoming call.
 */
public class Vibration {

    /** The m context. */
    private Context mContext;

    /** The vibrator. */
    private Vibrator vibrator;

    /** The audio manager. */
    private AudioManager audioManager;

    /**
     * Instantiates a new vibration.
     * 
     * @param ctx the ctx
     */
    public Vibration(final Context ctx) {
        mContext = ctx;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        this.audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Inits the vibration.
     */
    public void initVibration() {
        if (audioManager != null) {
            final int ringerMode = audioManager.getRingerMode();
            // A missing setting reads as 0, which counts as disabled.
            final boolean isVibrationEnabledInSettings = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
            // Vibrate in normal mode only if the setting is on; vibrate mode always vibrates;
            // silent mode never does.
            final boolean ringerModelConditionResult = (ringerMode == AudioManager.RINGER_MODE_NORMAL && isVibrationEnabledInSettings)
                    || ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            if (ringerModelConditionResult) {
                // The pattern waits 100 ms, vibrates 10 ms, waits 100 ms and vibrates 100 ms;
                // repeat index 0 loops it from the start until cancel.
                vibrator.vibrate(new long[] { 100, 10, 100, 100 }, 0);
            }
        }
    }

    /**
     * Cancel vibrate.
     */
    public void cancelVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
