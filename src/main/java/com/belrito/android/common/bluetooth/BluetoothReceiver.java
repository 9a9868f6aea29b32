/*
 * Turns Bluetooth headset broadcasts into calls on a BluetoothEventsListener. createIntentFilter
 * builds the filter to register this receiver with. onReceive sends each intent to handleIntent,
 * which maps it to an action code for sendMessage, or hands audio-route state straight to the
 * listener. Call-button presses are classified in two ways: media-button down/up pairs are timed
 * through a shared timestamp, and vendor press events are delayed on a cancellable thread so that
 * a following long press can suppress the single click.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

import com.belrito.android.utils.Log;

/**
 * Defines custom bluetooth intent filter and parses bluetooth related intents.
 *
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = Log.getTagClient(BluetoothReceiver.class);

    /**
     * Set once in the constructor; every callback, including those from worker threads, goes
     * through it.
     */
    private BluetoothEventsListener listener;

    /**
     * Milliseconds. An up event sooner than this after the down counts as a press; an up event
     * sooner than twice this counts as a long press.
     */
    private static final long LONG_PRESS_TIME = 2000;

    /**
     * Milliseconds a vendor single click waits before it is reported, leaving room for a long
     * press to cancel it.
     */
    private static final long PLANTRONIC_SLEEP_TIME = 1200;

    /**
     * Action codes used only inside sendMessage; ACTION_UNKNOWN and any other unmatched value are
     * just logged.
     */
    public static final int ACTION_UNKNOWN = -1;

    public static final int ACTION_HEADSET_CONNECTED = 1;

    public static final int ACTION_HEADSET_DISCONNECTED = 2;

    public static final int ACTION_BUTTON_VOLUME_UP = 3;

    public static final int ACTION_BUTTON_VOLUME_DOWN = 4;

    public static final int ACTION_BUTTON_CALL_UP = 5;

    public static final int ACTION_BUTTON_CALL_DOWN = 6;

    public static final int ACTION_BUTTON_CALL_PRESS = 7;

    public static final int ACTION_BUTTON_CALL_LONG_PRESS = 8;

    /**
     * Latest pending single-click thread, or null before the first vendor press; replaced on each
     * new press.
     */
    private SingleClickThread singleClickThread;

    /**
     * Written on each call-button down and read on the following up. It stays 0 until the first
     * down, so an up with no down gives a huge interval and no callback.
     */
    private long lastCallButtonDownTimestamp;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IntentFilter createIntentFilter() {
        // Android accepts an intent only if the filter lists every category the intent carries;
        // intents with no category still match.
        IntentFilter btIntentFilter = new IntentFilter();

        // Add companyIds so we can distinguish between different headset types
        btIntentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY
                + "." + 85);
        btIntentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY
                + "." + 63);
        btIntentFilter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY
                + "." + 138);

        // Vendor specific headset events
        btIntentFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        // Headset connection events
        btIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // Generic button events
        btIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        // Call button events
        btIntentFilter.addAction(Intent.ACTION_CALL_BUTTON);
        // Audio route events
        btIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        
        return btIntentFilter;
    }

    public BluetoothReceiver(BluetoothEventsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        // Button events within this call: abortBroadcast is only allowed here, and down stays before up
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            handleIntent(intent);
            return;
        }
        // A new thread per intent, so these listener callbacks run off the receiver's thread and
        // are not ordered relative to each other.
        new Thread() {
            public void run() {
                handleIntent(intent);
            }
        }.start();
    }

    /**
     * Handle various bluetooth intents.
     */
    private void handleIntent(Intent intent) {
        int actionCode = ACTION_UNKNOWN;
        String intentAction = intent.getAction();
        Log.d(TAG, "[bluetoothDevice] intentAction " + intentAction);

        // Plantronics headset events
        if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intentAction)) {
            PlantronicsReceiver pr = new PlantronicsReceiver();
            PlantronicsXEventMessage message = null;
            try {
                // Parse failures are treated like an unrecognised event.
                message = pr.generateMessageFromEvent(intent);
            } catch (Exception e) {
                // Nothing
            }

            // With no message, the vendor intent falls through to the headset branch, where its
            // action matches nothing, and it ends as ACTION_UNKNOWN.
            if (null != message) {
                sendMessage(message.toActionCode());
                return;
            }
        }

        // Media button events
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) || Intent.EXTRA_KEY_EVENT.equals(intentAction)) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            Log.d(TAG, "[bluetoothDevice] ACTION_MEDIA_BUTTON or  EXTRA_KEY_EVENT" + key);

            if (key != null) {
                int keyAction = key.getAction();
                int keyCode = key.getKeyCode();
                
                switch (keyCode) {
                case KeyEvent.KEYCODE_CALL:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // Down stores the timestamp, up decides between press and long press.
                    if (keyAction == KeyEvent.ACTION_DOWN) {
                        sendMessage(ACTION_BUTTON_CALL_DOWN);
                    } else if (keyAction == KeyEvent.ACTION_UP) {
                        sendMessage(ACTION_BUTTON_CALL_UP);
                    }
                    break;

                default:
                    break;
                }
                // Runs for every media-button intent that carries a key, whatever the key code, so
                // lower-priority receivers of the ordered broadcast never see it.
                abortBroadcast();
            }
        }
        // Audio route events
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intentAction)) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            // -1 is the default when the extra is absent; such intents are dropped.
            if (state != -1) {
                onAudioStateChanged(state);
            }
        }
        // Headset events
        else {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intentAction)) {
                actionCode = ACTION_HEADSET_CONNECTED;
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intentAction)) {
                actionCode = ACTION_HEADSET_DISCONNECTED;
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
                int currentConnState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                // Other states, such as connecting, leave ACTION_UNKNOWN, which sendMessage only
                // logs.
                if (currentConnState == BluetoothHeadset.STATE_CONNECTED) {
                    actionCode = ACTION_HEADSET_CONNECTED;
                } else if (currentConnState == BluetoothHeadset.STATE_DISCONNECTED) {
                    actionCode = ACTION_HEADSET_DISCONNECTED;
                }
            }
            sendMessage(actionCode);
        }
    }

    /**
     * Dispatch the action code to the listener.
     */
    private void sendMessage(int actionCode) {
        switch (actionCode) {
        
        case ACTION_HEADSET_CONNECTED:
            Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
            listener.onBluetoothHeadsetConnected();
            break;

        case ACTION_HEADSET_DISCONNECTED:
            Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
            listener.onBluetoothHeadsetDisconnected();
            break;

        case ACTION_BUTTON_VOLUME_UP:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");
            break;
        case ACTION_BUTTON_VOLUME_DOWN:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
            break;

        case ACTION_BUTTON_CALL_UP:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
            // Example: down at 10000 and up at 10500 gives 500, a press; up at 12500 gives 2500, a
            // long press; up at 15000 gives 5000, which reaches neither callback. An interval of 0
            // or less fails the first test and falls to the long press.
            long buttonDownTimeInterval = System.currentTimeMillis() - lastCallButtonDownTimestamp;

            if (buttonDownTimeInterval > 0 && buttonDownTimeInterval < LONG_PRESS_TIME) {
                listener.onBluetoothCallButtonPressed();
            } else if (buttonDownTimeInterval < LONG_PRESS_TIME * 2) {
                listener.onBluetoothCallButtonLongPressed();
            }
            break;

        case ACTION_BUTTON_CALL_DOWN:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
            lastCallButtonDownTimestamp = System.currentTimeMillis();
            break;

        case ACTION_BUTTON_CALL_PRESS:
            // plantronics
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
            // Two presses within 1200 ms give one click, reported 1200 ms after the second.
            startNewSingleClickThread();
            break;

        case ACTION_BUTTON_CALL_LONG_PRESS:
            // plantronics
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
            // Suppresses a click still waiting in its sleep, so a press followed quickly by a long
            // press reports only the long press.
            cancelSingleClickThread();
            listener.onBluetoothCallButtonLongPressed();
            break;

        default:
            Log.d(TAG, "[bluetoothDevice] Headset event not handled:" + actionCode);
            break;
        }
    }

    /**
     * Receives the raw AudioManager SCO state, already checked to be present.
     */
    private void onAudioStateChanged(int systemState) {
        listener.onAudioStateChanged(systemState);
    }

    /**
     * Reports a single click after PLANTRONIC_SLEEP_TIME unless another
     * press or a long press cancels it first.
     */
    private void startNewSingleClickThread() {
        // Cancels any earlier pending thread before replacing the reference, since the reference
        // is the only way to cancel it.
        cancelSingleClickThread();
        singleClickThread = new SingleClickThread();
        singleClickThread.start();
    }

    /**
     * Only sets the flag. A thread that has finished sleeping and already passed its check will
     * still report.
     */
    private void cancelSingleClickThread() {
        if (singleClickThread != null) {
            singleClickThread.cancel();
        }
    }

    private class SingleClickThread extends Thread {

        /**
         * Read once, after the sleep; setting it later has no effect.
         */
        private boolean isCanceled;

        public void cancel() {
            isCanceled = true;
        }

        public void run() {
            try {
                sleep(PLANTRONIC_SLEEP_TIME);
            } catch (InterruptedException e) {}
            if (!isCanceled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }


}
