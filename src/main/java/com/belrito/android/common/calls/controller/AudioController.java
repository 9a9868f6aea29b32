package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Controller for working with Audio Manager.
 */
class AudioController {

    /** The Constant TAG. */
    protected static final String TAG = Log.getTagClient(AudioController.class);

    /** The m context. */
    private Context mContext;

    /** The sip call manager. */
    private SipCallManager sipCallManager;

    /** The audio manager. */
    private AudioManager audioManager;

    /** The bluetooth manager. */
    private BluetoothManager bluetoothManager;

    /** The bluetooth receiver. */
    private BluetoothReceiver bluetoothReceiver;

    /** The remote control responder. */
    private ComponentName remoteControlResponder;

    /** The speakerphone listener. */
    private SpeakerphoneListener speakerphoneListener;

    /** The audio focus listener. */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(final int focusChange) {
            Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
        }

    };

    /** The receiver. */
    private BroadcastsHandler receiver;

    /**
     * Interface for receiving notification when speaker phone is switched.
     */
    public interface SpeakerphoneListener {

        /**
         * On speaker phone switched.
         * 
         * @param isOn the is on
         */
        void onSpeakerPhoneSwitched(final boolean isOn);

    }

    /**
     * Instantiates a new audio controller.
     * 
     * @param context the context
     * @param sipCallManager the sip call manager
     * @param audioManager the audio manager
     * @param speakerphoneListener the speakerphone listener
     */
    public AudioController(final Context context,
            final SipCallManager sipCallManager,
            final AudioManager audioManager,
            final SpeakerphoneListener speakerphoneListener) {
        this.mContext = context;
        this.sipCallManager = sipCallManager;

        this.audioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
    }

    /**
     * Sets the bluetooth listener.
     * 
     * @param bluetoothListener the new bluetooth listener
     */
    public void setBluetoothListener(final BluetoothEventsListener bluetoothListener) {
        // The listener is added only if initBluetooth() has already created the manager; when
        // called before that, or on hardware without Bluetooth, it is dropped without notice.
        if (bluetoothManager != null) {
            bluetoothManager.addListener(bluetoothListener);
        }
    }

    /**
     * Request audio focus.
     */
    public void requestAudioFocus() {
        // A transient gain is requested on the music stream. The result is only logged, and focus
        // changes are only logged too.
        final int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        Log.d(TAG, "[audioFocus] result from request: " + result);
    }

    /**
     * Abandon audio focus.
     */
    private void abandonAudioFocus() {
        if (audioManager != null) {
            final int result = audioManager.abandonAudioFocus(audioFocusListener);
            Log.d(TAG, "[audioFocus] result from request: " + result);
        }
    }

    /**
     * Register headset plug receiver.
     */
    public void registerHeadsetPlugReceiver() {
        // A new receiver replaces the field on every call, and release() unregisters only the one
        // held there.
        receiver = new BroadcastsHandler();
        mContext.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    /**
     * Unregister headset plug receiver.
     */
    private void unregisterHeadsetPlugReceiver() {
        if (receiver != null) {
            try {
                // An exception is swallowed so that a receiver that is already unregistered does
                // not abort release.
                mContext.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
    }

    /**
     * BroadcastReceiver for wired headset plug state changes.
     */
    public class BroadcastsHandler extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            Log.d(TAG, "[bluetoothDevice] wiredheadset broadcast");
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                final int state = intent.getExtras().getInt("state");

                // Only states 1 and 2 count as plugged; any other value is handled as unplugged.
                // The speaker is changed only for video calls.
                if (state == 1 || state == 2) {
                    if (sipCallManager.isVideoCall()) {
                        switchSpeakerphone(false);
                    }
                    Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG no speaker, headset is plug");
                } else {
                    Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG speaker, headset is unplug");
                    // On unplug the speaker comes back for a video call unless a connected
                    // Bluetooth device is already carrying the audio.
                    if (sipCallManager.isVideoCall()
                            && !(isBluetoothDeviceAvailable() && bluetoothManager.isAudioThroughBluetooth())) {
                        switchSpeakerphone(true);
                    }
                }
            }
        }
    }

    /**
     * Switch speakerphone.
     * 
     * @param isOn the new speakerphone
     */
    public void switchSpeakerphone(final boolean isOn) {
        // AudioManager is touched only when the state really differs, but the listener is notified
        // every time, so the UI is resynced even when the speaker was already in the requested
        // state.
        if (isOn != getSpeakerOn()) {
            Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + isOn);
            setSpeakerOn(isOn);
        }
        if (speakerphoneListener != null) {
            speakerphoneListener.onSpeakerPhoneSwitched(isOn);
        }
    }

    /**
     * Inits the bluetooth support.
     */
    public void initBluetooth() {
        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Repeated calls do nothing while a manager exists. Without Bluetooth hardware the manager
        // stays null and all Bluetooth queries return false.
        if (bluetoothManager == null && app.hasBluetoothHardware()) {
            bluetoothManager = new BluetoothManager(mContext, audioManager);
            bluetoothReceiver = new BluetoothReceiver(bluetoothManager);
            final IntentFilter btIntentFilter = BluetoothReceiver.createIntentFilter();
            mContext.registerReceiver(bluetoothReceiver, btIntentFilter);

            // The media button registration names the BluetoothReceiver class in this package,
            // apart from the instance registered above.
            remoteControlResponder = new ComponentName(app.getPackageName(), BluetoothReceiver.class.getName());

            audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
        }
    }

    /**
     * Reset bluetooth.
     */
    private void resetBluetooth() {
        // The manager is released and the field cleared first, so every Bluetooth query returns
        // false during the rest of teardown. Errors are logged and not rethrown, so release()
        // carries on.
        if (bluetoothManager != null) {
            bluetoothManager.releaseManager();
            bluetoothManager = null;
            try {
                Log.d(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
                audioManager.setMode(AudioManager.MODE_NORMAL);
                Log.d(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
                audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
            } catch (final Exception e) {
                Log.e(TAG, "BT", e);
            }

            // A separate try block, so a failure in the audio mode or media button calls above
            // does not stop the receiver from being unregistered.
            try {
                mContext.unregisterReceiver(bluetoothReceiver);
            } catch (final Exception e) {
                Log.e(TAG, "BT", e);
            }
        }
    }

    /**
     * Gets bluetooth device availability.
     * 
     * @return true - if there is any connected bluetooth device, false - otherwise
     */
    public boolean isBluetoothDeviceAvailable() {
        return (bluetoothManager != null) && bluetoothManager.isBluetoothDeviceAvailable();
    }

    /**
     * Gets if audio route change is in progress.
     * 
     * @return true if audio route is routing to bluetooth device, false otherwise
     */
    public boolean isWaitingForAudioRouteChange() {
        return (bluetoothManager != null) && bluetoothManager.isWaitingForAudioRouteChange();
    }

    /**
     * Gets audio route to bluetooth.
     * 
     * @return true - if audio is routed to bluetooth, false - otherwise
     */
    public boolean isAudioThroughBluetooth() {
        return (bluetoothManager != null) && bluetoothManager.isAudioThroughBluetooth();
    }

    /**
     * Notifies the manager that the bluetooth ringtone started.
     */
    public void notifyBluetoothRingtoneStarted() {
        if (bluetoothManager != null) {
            bluetoothManager.notifyBluetoothRingtoneStarted();
        }
    }

    /**
     * Notifies the manager that the bluetooth ringtone stopped.
     */
    public void notifyBluetoothRingtoneStopped() {
        if (bluetoothManager != null) {
            bluetoothManager.notifyBluetoothRingtoneStopped();
        }
    }

    /**
     * Sets the speaker on.
     * 
     * @param on if true, a loudspeaker will be used
     */
    private void setSpeakerOn(final boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * Checks if speaker is on.
     * 
     * @return true - if the speaker is on, false - otherwise
     */
    public boolean getSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /**
     * Reset audio manager.
     */
    private void resetAudioManager() {

        if (audioManager != null) {
            switchSpeakerphone(false);
        }
    }

    /**
     * Route audio to device when speakerphone is on.
     */
    public void audioThroughSpeaker() {
        Log.d(TAG, "[bluetoothDevice] audioThroughSpeaker ");
        // The routing runs on a new thread, so the speaker switch and the onSpeakerPhoneSwitched
        // callback arrive on that thread, not the caller's.
        new RouteAudioToDeviceThread(true).start();
    }

    /**
     * Route audio to device when speakerphone is off.
     */
    public void audioThroughHandset() {
        Log.d(TAG, "[bluetoothDevice] audioThroughHandset ");
        new RouteAudioToDeviceThread(false).start();
    }

    /**
     * Routes audio through bluetooth.
     */
    public void audioThroughBluetooth() {
        Log.d(TAG, "[bluetoothDevice] audioThroughBluetooth ");

        // The speaker is turned off before Bluetooth routing is requested.
        switchSpeakerphone(false);
        if (bluetoothManager != null) {
            bluetoothManager.routeAudioThroughBluetoothUICommand();
        }
    }

    /**
     * Routes audio to the handset or speaker for a video call unless bluetooth audio is in use.
     */
    public void tuneAudioForVideoCall() {

        // This runs before the availability checks below, which read the manager's state.
        if (bluetoothManager != null) {
            bluetoothManager.waitForServiceConnection();
        }
        final boolean isBTEnabled = isBluetoothDeviceAvailable();
        // && binds tighter than ||, so routing happens when no Bluetooth device is available, or
        // when one is available but no route change is pending and audio is not on it. With a
        // device available and a route change pending, nothing is changed here.
        if (!isBTEnabled || !isWaitingForAudioRouteChange() && !isAudioThroughBluetooth()) {
            Log.d(TAG, "[bluetoothDevice] tuneAudioForVideoCall in if");
            // With a wired headset the speaker is turned off; otherwise the call goes to the
            // speaker.
            if (audioManager.isWiredHeadsetOn()) {
                audioThroughHandset();
            } else {
                audioThroughSpeaker();
            }
        }

    }

    /**
     * RouteAudioToDeviceThread switches between bluetooth, speaker, and default audio routes on a background
     * thread.
     */
    private class RouteAudioToDeviceThread extends Thread {
        
        /** The switch speaker on. */
        private boolean switchSpeakerOn = false;

        /**
         * Instantiates a new route audio to device thread.
         * 
         * @param switchSpeakerOn the switch speaker on
         */
        public RouteAudioToDeviceThread(final boolean switchSpeakerOn) {
            this.switchSpeakerOn = switchSpeakerOn;
        }

        @Override
        public void run() {
            /* If Bluetooth is enabled, route audio back to the device */
            if (bluetoothManager != null) {
                // Audio is routed back to the device before the speaker switch, for both speaker
                // on and speaker off.
                bluetoothManager.routeAudioThroughDeviceUICommand();
                bluetoothManager.waitForServiceConnection();
            }
            switchSpeakerphone(switchSpeakerOn);
        }
    }

    /**
     * Release AudioController.
     */
    public void release() {
        // Bluetooth is torn down first, then focus is abandoned. Then the speaker is switched off,
        // which notifies the listener with false. The headset receiver is unregistered last.
        resetBluetooth();
        abandonAudioFocus();
        resetAudioManager();
        unregisterHeadsetPlugReceiver();
    }

    /**
     * Mobile call ended.
     */
    public void onMobileCallEnded() {
        if (bluetoothManager != null) {
            // The delay of 1000 ms runs on its own thread so the caller is not blocked. An
            // interrupt skips the rest of the delay and still notifies the manager.
            new Thread() {
                @Override
                public void run() {

                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // Checked again after the delay, because release() may have reset the manager
                    // to null in the meantime.
                    if (bluetoothManager != null) {
                        bluetoothManager.mobileCallEnded();
                    }
                }
            }.start();
        }
    }
}
