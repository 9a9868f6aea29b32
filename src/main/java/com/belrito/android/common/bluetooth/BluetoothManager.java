/*
 * Tracks whether a Bluetooth headset is connected and moves call audio between the headset (SCO)
 * and the device, reporting changes to one UI listener. Headset discovery goes through the headset
 * profile proxy: initHeadset takes serviceSemaphore, and BluetoothServiceListener releases it when
 * the proxy answers or when a 3-second watchdog fires. A route change takes routeSemaphore, sets a
 * waiting state, calls AudioManager and starts a 5-second ControlThread. onAudioStateChanged then
 * settles the state and frees routeSemaphore, or the ControlThread reports a disconnect on
 * timeout. waitForServiceConnection lets callers block until both kinds of pending operation have
 * finished.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.utils.Log;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Class that manages bluetooth audio routes
 *
 */
public class BluetoothManager implements BluetoothEventsListener {

    private static final String TAG = Log.getTagClient(BluetoothManager.class);

    /**
     * Route states held in state; the two WAITING values mark a route change in flight, which
     * isWaitingForAudioRouteChange and ControlThread test.
     */
    private static final int STATE_AUDIO_DISCONNECTED = 0;

    private static final int STATE_AUDIO_CONNECTED = 1;

    private static final int STATE_WAITING_FOR_AUDIO_CONNECT = 2;

    private static final int STATE_WAITING_FOR_AUDIO_DISCONNECT = 4;

    /**
     * Single permit, held from initHeadset until a profile-proxy callback or its watchdog releases
     * it, and also while a ringtone plays; the routing methods acquire it, so they wait for both.
     */
    private Semaphore serviceSemaphore = new Semaphore(1);

    /**
     * Single permit, held from the start of a route change until onAudioStateChanged reports
     * connected or disconnected (directly or through a ControlThread timeout), so a second route
     * change blocks until the first settles.
     */
    private Semaphore routeSemaphore = new Semaphore(1);

    private BluetoothHeadset bluetoothHeadset;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set true only when the profile proxy reports a device in STATE_CONNECTED; cleared in
     * resetHeadset.
     */
    private boolean isBluetoothScoConnected = false;

    private AudioManager audioManager;

    private Context ctx;

    private BluetoothEventsListener uiListener;

    private BluetoothServiceListener profileListener;

    /**
     * Remembers whether the user last chose Bluetooth, so mobileCallEnded knows whether to restore
     * the Bluetooth route.
     */
    private volatile boolean isUiStateThroughBluetooth = false;

    /**
     * Volatile because it is read and written from ControlThread, watchdog and receiver threads as
     * well as the caller's thread.
     */
    private volatile int state = STATE_AUDIO_DISCONNECTED;

    private ControlThread controlThread;

    /**
     * Creates the manager and starts looking for a connected headset.
     */
    public BluetoothManager(Context ctx, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.ctx = ctx;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Starts the asynchronous profile lookup; its result arrives on BluetoothServiceListener.
        initHeadset();
    }

    /**
     * Set the listener to receive headset events.
     */
    public void addListener(BluetoothEventsListener listener) {
        uiListener = listener;
    }

    /**
     * Call this method to release BluetoothManager
     */
    public void releaseManager() {
        ctx = null;
        uiListener = null;
        // resetHeadset may call routeAudioToDevice, which uses audioManager, so it must run before
        // audioManager is cleared; uiListener is already null, so no disconnect callback is sent.
        resetHeadset();
        audioManager = null;
        // Returning any held permit wakes threads blocked in waitForServiceConnection or the
        // routing methods.
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] releaseManager release serviceSemaphore");
        releaseRouteSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] releaseManager release routeSemaphore");
    }
    
    private void releaseRouteSemaphore() {
        // Releasing only when no permit is left keeps the count at most one; calling this twice in
        // a row leaves 1 permit, not 2.
        if (routeSemaphore.availablePermits() == 0) {
            routeSemaphore.release();
            Log.d(TAG, "[bluetoothDevice-semaphore] releaseRouteSemaphore");
        }
    }

    private void releaseServiceSemaphore() {
        if (serviceSemaphore.availablePermits() == 0) {
            serviceSemaphore.release();
            Log.d(TAG, "[bluetoothDevice-semaphore] releaseServiceSemaphore");
        }
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // Once a connected headset has been found, further connect events are ignored; otherwise
        // the profile proxy is queried again.
        if (isBluetoothScoConnected) {
            Log.d(TAG, "[bluetoothDevice] already connected");
            return;
        }
        initHeadset();
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        // Nothing to tear down unless a headset was found, so the first disconnect event after a
        // reset is ignored.
        if (!isBluetoothScoConnected) {
            Log.d(TAG, "[bluetoothDevice] already disconnected");
            return;
        }
        resetHeadset();
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        if (null != uiListener) {
            uiListener.onBluetoothCallButtonPressed();
        }

    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        if (null != uiListener) {
            uiListener.onBluetoothCallButtonLongPressed();
        }
    }

    /**
     * Holds the service semaphore while the ringtone is playing.
     */
    public void notifyBluetoothRingtoneStarted() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStarted get serviceSemaphore");
            // Held until notifyBluetoothRingtoneStopped, so route changes requested meanwhile
            // block.
            serviceSemaphore.acquire(); 
        }
        catch (InterruptedException e){}
    }

    /**
     * Releases the service semaphore once the ringtone has stopped.
     */
    public void notifyBluetoothRingtoneStopped() {
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] notifyBluetoothRingtoneStopped release serviceSemaphore");
    }

    /**
     * Returns true if main audio route is through bluetooth device
     */
    public boolean isAudioThroughBluetooth() {
        Log.d(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (state == STATE_AUDIO_CONNECTED));
        return state == STATE_AUDIO_CONNECTED;
    }

    /**
     * Check if bluetooth device is connected.
     */
    public boolean isBluetoothDeviceAvailable() {
        Log.d(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + isBluetoothScoConnected);
        return isBluetoothScoConnected;
    }

    /**
     * True while a connect or disconnect request is pending; ControlThread acts on a timeout only
     * in this case.
     */
    public boolean isWaitingForAudioRouteChange() {
        boolean isWaitingForAudioRouteChange = (state == STATE_WAITING_FOR_AUDIO_CONNECT || state == STATE_WAITING_FOR_AUDIO_DISCONNECT);
        Log.d(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + isWaitingForAudioRouteChange);
        return isWaitingForAudioRouteChange;
    }
    
    /**
     * Acquire-then-release on each semaphore works as a barrier: it returns once no profile lookup
     * or ringtone holds serviceSemaphore and no route change holds routeSemaphore, checked in that
     * order.
     */
    public void waitForServiceConnection() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException e){}
        
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release serviceSemaphore");
        
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection get routeSemaphore");
            routeSemaphore.acquire();
        }
        catch (InterruptedException e){}
        
        releaseRouteSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] waiteForServiceConnection release routeSemaphore");
    }

    /**
     * Route audio manually to device.
     *
     */
    public void routeAudioThroughDeviceUICommand() {
        // Clearing the flag keeps mobileCallEnded from switching back to Bluetooth.
        isUiStateThroughBluetooth = false;
        routeAudioToDevice();
    }

    private void routeAudioToDevice() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToDevice get serviceSemaphore");
            serviceSemaphore.acquire();
        }
        catch (InterruptedException e){}
        Log.d(TAG, "[bluetoothDevice] routeAudioToDevice");

        // Acts only when audio is currently on Bluetooth; in any other state it just returns the
        // service permit.
        if (state == STATE_AUDIO_CONNECTED) {
            Log.d(TAG, "[bluetoothDevice] routeAudioToDevice in if");
            
            try {
                Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                // The permit taken here is returned by onAudioStateChanged when the disconnect is
                // reported or times out.
                routeSemaphore.acquire(); 
            }
            catch (InterruptedException e){}

            // The waiting state is set before SCO is stopped, so a ControlThread that finds no
            // update after 5 s still sees a pending change and reports disconnected.
            state = STATE_WAITING_FOR_AUDIO_DISCONNECT;
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);

            startControlThread();
        }
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Route audio through bluetooth device
     *
     */
    public void routeAudioThroughBluetoothUICommand() {
        isUiStateThroughBluetooth = true;
        routeAudioToBluetooth();
    }

    private void routeAudioToBluetooth() {
        try {
            Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get serviceSemaphore");
            serviceSemaphore.acquire(); 
        }
        catch (InterruptedException e){}
        // Holds the service permit around the shared routing logic, which itself takes no service
        // permit.
        routeAudioToBluetoothSemaphoreless();
        releaseServiceSemaphore();
        Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth release serviceSemaphore");
    }

    /**
     * Caller must already hold serviceSemaphore; onServiceConnected calls it while the permit
     * taken in initHeadset is still held, and acquiring again there would block forever.
     */
    private void routeAudioToBluetoothSemaphoreless() {
        Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: "
                + isBluetoothScoConnected + " isBluetoothScoAvailableOffCall: " + audioManager.isBluetoothScoAvailableOffCall()
                + " state: " + state);
        // Requires a found headset, platform support for SCO outside a phone call, and no route
        // that is connected or changing.
        if (isBluetoothScoConnected && audioManager.isBluetoothScoAvailableOffCall()
                && state == STATE_AUDIO_DISCONNECTED) {
            Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
            
            try {
                Log.d(TAG, "[bluetoothDevice-semaphore] routeAudioToBluetooth get routeSemaphore");
                routeSemaphore.acquire(); 
            }
            catch (InterruptedException e){}
            
            state = STATE_WAITING_FOR_AUDIO_CONNECT;
            audioManager.setBluetoothScoOn(true);
            // If no connected update arrives within 5 s, ControlThread sees
            // STATE_WAITING_FOR_AUDIO_CONNECT, stops SCO and reports disconnected.
            audioManager.startBluetoothSco();
            startControlThread();
        }
    }

    @TargetApi(11)
    private void initHeadset() {
        // With the adapter off, the headset is treated as gone and no semaphore is taken.
        if (bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "[bluetoothDevice] initHeadset");
            
            try {
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset get serviceSemaphore");
                // The permit stays held until a profile callback or the watchdog releases it.
                serviceSemaphore.acquire(); 
            }
            catch (InterruptedException e){}
            
            profileListener = new BluetoothServiceListener();
            // false means no callback will ever arrive, so the permit is returned at once instead
            // of waiting for the watchdog.
            if (bluetoothAdapter.getProfileProxy(ctx, profileListener, BluetoothProfile.HEADSET)) {
                profileListener.startControlThread();
            } else {
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore " + "- getProfileProxy error");
            }
        } else {
            onBluetoothHeadsetDisconnected();
        }

    }

    @TargetApi(11)
    private void resetHeadset() {
        Log.d(TAG, "[bluetoothDevice] resetHeadset");
        if (profileListener != null) {
            // Marks the lookup as consumed so a pending watchdog does not run the disconnect path
            // again.
            profileListener.stopControlThread();
        }
        isBluetoothScoConnected = false;
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        bluetoothHeadset = null;
        // routeAudioToDevice acquires serviceSemaphore, so the permit is returned first; otherwise
        // this thread would block on a permit held by a pending lookup.
        releaseServiceSemaphore();
        routeAudioToDevice();
        // Forced to disconnected whatever routeAudioToDevice started, so later routing sees no
        // connected route.
        state = STATE_AUDIO_DISCONNECTED;
        if (null != uiListener) {
            uiListener.onBluetoothHeadsetDisconnected();
        }
    }

    /**
     * When current call is terminated switch audio back to Bluetooth speaker
     */
    public void mobileCallEnded() {
        Log.d(TAG, "[bluetoothDevice] mobileCallEnded");
        if (isUiStateThroughBluetooth) {
            Log.d(TAG, "[bluetoothDevice] mobileCallEnded in if");
            // Resetting state lets the routing check pass even if state still shows a connected or
            // waiting route from before the call.
            state = STATE_AUDIO_DISCONNECTED;
            routeAudioToBluetooth();
        }
    }

    @Override
    public synchronized void onAudioStateChanged(int systemState) {
        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState + " our state " + state);
        boolean isConnected = (systemState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
        boolean isDisconnected = systemState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || systemState == AudioManager.SCO_AUDIO_STATE_ERROR;
        
        // Values other than connected, disconnected or error stay in state as the raw system
        // value, which isWaitingForAudioRouteChange compares with the local constants.
        state = systemState;
        
        if (isConnected) { // bluetooth connected
            // The route has settled, so the pending timeout is cancelled before the route permit
            // is returned.
            stopControlThread();
            state = STATE_AUDIO_CONNECTED;
            if (null != uiListener) {
                uiListener.onAudioStateChanged(systemState);
            }
            releaseRouteSemaphore();
            Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        } else if (isDisconnected) { // bluetooth disconnected
            stopControlThread();
            state = STATE_AUDIO_DISCONNECTED;
            if (null != uiListener) {
                uiListener.onAudioStateChanged(systemState);
            }
            releaseRouteSemaphore();
            Log.d(TAG, "[bluetoothDevice-semaphore] onAudioStateChanged release routeSemaphore");
        }

        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " + (state == STATE_AUDIO_CONNECTED));
    }

    /**
     * The previous thread is cancelled first, so only the latest route change can time out.
     */
    private void startControlThread() {
        stopControlThread();
        controlThread = new ControlThread();
        controlThread.start();
    }

    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    /**
     * Whichever comes first, a proxy callback or the 3-second watchdog, sets eventConsumed; each
     * path returns the serviceSemaphore permit taken in initHeadset.
     */
    private class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
        /**
         * Indicate whether we have handled callback or it has timed out.
         */
        boolean eventConsumed = false;

        @TargetApi(11)
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            eventConsumed = true;
            boolean hasConnectedHeadset = false;
            if (profile == BluetoothProfile.HEADSET) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                List<BluetoothDevice> devices = proxy.getConnectedDevices();
                if (audioManager != null && !devices.isEmpty()) {
                    BluetoothDevice connectedHeadset = null;
                    for (BluetoothDevice device : devices) {
                        int deviceConnectionState = proxy.getConnectionState(device);
                        Log.d(TAG, "[bluetoothDevice] initHeadset: has device: " + device.getName() + " deviceConnectionState "
                                + deviceConnectionState);
                        // The first device in STATE_CONNECTED counts; any later devices are not
                        // checked.
                        if (deviceConnectionState == BluetoothProfile.STATE_CONNECTED) {
                            connectedHeadset = device;
                            break;
                        }
                    }
                    hasConnectedHeadset = connectedHeadset != null;
                }
            }
            if (hasConnectedHeadset) {
                Log.d(TAG, "[bluetoothDevice] initHeadset: has headset");
                isBluetoothScoConnected = true;
                // A newly found headset makes Bluetooth the preferred route, so mobileCallEnded
                // will restore it.
                isUiStateThroughBluetooth = true;
                if (null != uiListener) {
                    uiListener.onBluetoothHeadsetConnected();
                }
                // The semaphoreless variant is used because this lookup still holds the service
                // permit, which is returned right after.
                routeAudioToBluetoothSemaphoreless();
                releaseServiceSemaphore();
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            } else {
                Log.d(TAG, "[bluetoothDevice] initHeadset: has no headset");
                onBluetoothHeadsetDisconnected();
                releaseServiceSemaphore();
                Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
            }
        }

        @TargetApi(11)
        @Override
        public void onServiceDisconnected(int profile) {
            eventConsumed = true;
            onBluetoothHeadsetDisconnected();
            releaseServiceSemaphore();
            Log.d(TAG, "[bluetoothDevice-semaphore] initHeadset release serviceSemaphore");
        }

        /**
         * Watchdog: if no callback has arrived after 3 s, treat the headset as gone and return the
         * service permit.
         */
        public void startControlThread() {
            new Thread() {
                public void run() {
                    try {
                        sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    if (!eventConsumed) {
                        onBluetoothHeadsetDisconnected();
                        releaseServiceSemaphore();
                    }
                }
            }.start();
        }

        public void stopControlThread() {
            eventConsumed = true;
        }
    }

    /**
     * Times out a route change: after 5 s, unless cancelled or the route already settled, it
     * reports a disconnect itself.
     */
    private class ControlThread extends Thread {

        private boolean isCanceled;

        public void cancel() {
            isCanceled = true;
        }

        public void run() {
            try {
                // Sleep for 5 seconds.
                sleep(5000);
            } catch (InterruptedException e) {}

            // A cancelled thread, or a state no longer waiting, means onAudioStateChanged already
            // handled the outcome.
            if (!isCanceled && isWaitingForAudioRouteChange()) {
                Log.d(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
                
                // On a connect timeout SCO was requested and is undone here; on a disconnect
                // timeout SCO was already stopped.
                if (state == STATE_WAITING_FOR_AUDIO_CONNECT) {
                    audioManager.stopBluetoothSco();
                    audioManager.setBluetoothScoOn(false);
                }
                
                // Route change timed out, treat audio as disconnected
                onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            } 
        }
    }

}
