/*
 * Connects the Java side of the app to a native SIP calling engine. The `native` declarations let
 * the app drive that engine: start it, connect SIP, place and control calls, conferences and
 * video, tune WebRTC audio processing, and feed it certificates, push data and location. The
 * public non-native methods are meant to be invoked from native code. Most event callbacks log on
 * the caller's thread and then queue their work on one single-thread executor, so handlers run in
 * arrival order without blocking the caller. Methods that must return a value (network type,
 * surfaces, cellular lock, DNS cache) answer synchronously on the calling thread.
 */
package com.belrito.android.common.jni;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.util.Base64;

import com.belrito.android.common.configuration.PreferenceManager;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.PaniHeaderInfo;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.push.CallStatusChangePushNotification;
import com.belrito.android.common.push.NewCallPushNotification;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TPJniManager implements SipConnectionJniCallbacks {

    /**
     * Tag used by most callbacks; `loadCertificates` and the constructor log under a fixed literal
     * tag, and `onLog` uses its own tag for relayed native messages.
     */
    private static final String TAG = Log.getTagClient(TPJniManager.class);

    /**
     * Preference key that `saveDnsCache` writes or deletes and `loadDnsCache` reads, so both must
     * keep using the same key for the cache to survive a restart.
     */
    private static final String DNS_CACHE_PREF = "DnsCache";

    /**
     * A single worker thread runs queued callback work one task at a time, in the order submitted.
     * Events from the native side therefore reach the managers in the order they were raised, and
     * the calling native thread returns right away. Each instance of this class owns its own
     * executor.
     */
    private ExecutorService callBacksPool = Executors.newSingleThreadExecutor();

    /**
     * Only logs; the callback executor is already created by the field initializer when this runs.
     */
    public TPJniManager() {
        Log.d("JniManager", "Constructor");
    }

    public native void nextCallIsEcho();

    /**
     * Declared `synchronized`, so concurrent calls on one instance enter the native side one at a
     * time. It receives one DER-encoded certificate per call, and its result reports whether the
     * native side accepted it.
     */
    synchronized private native boolean addCertificate(byte[] cert);

    /**
     * Reads the device's system CA store and passes each certificate's encoded bytes to
     * `addCertificate`, one call per alias.
     */
    public void loadCertificates() {
        Log.d("JniManager", "Start certificate loading");
        try {
            KeyStore ks = KeyStore.getInstance("AndroidCAStore");
            if (ks != null) {
                // A `KeyStore` must be loaded before its aliases can be read. For this store a
                // null parameter means no password or input stream is supplied.
                ks.load(null);
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    Certificate cert = ks.getCertificate(alias);

                    // A rejected certificate only produces a log line, and the loop moves on to
                    // the next alias.
                    boolean res = addCertificate(cert.getEncoded());
                    if (!res) {
                        Log.d("JniManager", "Failed to add certificate:" + cert);
                    }

                }
            }

        } catch (Exception e) {
            // The try wraps the whole loop, so an exception on any alias stops the loading there.
            // Certificates already passed to the native side stay added, and the method still
            // returns normally.
            Log.e("JniManager", "Loading certificates exception", e);
        }

        Log.d("JniManager", "Finished certificate loading");
    }

    /**
     * The certificate bytes and connection settings are all handed over in one call. The boolean
     * selects SIP over TLS.
     */
    public native void init(String sipServerUrl,
            String sipProxyServerUrl, String STUNServer, 
            boolean isSipOverTLSEnabled, byte[] certs, String userAgent);

    public native void setLoggingInfo(boolean writeEncrypted,
			boolean writeToConsole, String logPath, String logLevel);

    /**
     * The wake lock is passed to the native side as an object, not acquired here.
     */
    public native void startTP(PowerManager.WakeLock wakeLock);

    public native void stopCall(int callID);

    public native int createOutgoingCall();

    public native void unload();

    public native boolean isSipConnected();

    public native boolean enableFIPS(boolean useFIPS);

    public native void internetAvailabilityChanged(int[] arrInternetAvailable,
            String[] arrNetworkTypes);

    public native void cellularLockLost();
    
    public native void setFACNumbers(String[] analyzerFACs, String[] gateFACs);

    public native boolean WebRTCisEnabled();

    /**
     * The RX variants take a channel index for the receive side. The plain setters and getters
     * below them take no channel. Each setter has matching getters that read the same setting
     * back.
     */
    public native void WebRTCsetNoiseSuppressionRX(int channel, int level);
    public native int WebRTCgetNoiseSuppressionRX(int channel);
    public native void WebRTCsetAutomaticGainControlModeRX(int channel, int mode);
    public native int WebRTCgetAutomaticGainControlModeRX(int channel);
    public native void WebRTCsetAutomaticGainControlConfigRX(int channel, int targetLevelDbfs, int digitalCompressionGaindB, boolean limiterEnable);
    public native int WebRTCgetAutomaticGainControlConfigTargetLevelRX(int channel);
    public native int WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX(int channel);
    public native boolean WebRTCgetAutomaticGainControlConfigLimiterEnableRX(int channel);

    public native void WebRTCsetNoiseSuppression(int level);
    public native int WebRTCgetNoiseSuppression();

    public native void WebRTCsetAutomaticGainControlMode(int mode);
    public native int WebRTCgetAutomaticGainControlMode();

    public native void WebRTCsetAutomaticGainControlConfig(int targetLevelDbfs, int digitalCompressionGaindB, boolean limiterEnable);
    public native int WebRTCgetAutomaticGainControlConfigTargetLevel();
    public native int WebRTCgetAutomaticGainControlConfigDigitalCompressionGain();
    public native boolean WebRTCgetAutomaticGainControlConfigLimiterEnable();

    public native void WebRTCsetEchoControl(int level);
    public native int WebRTCgetEchoControl();

    public native void WebRTCsetAcousticEchoControlforMobiles(int level, boolean comfortNoise);
    public native int WebRTCgetAcousticEchoControlforMobilesMode();
    public native boolean WebRTCgetAcousticEchoControlforMobilesComfortNoise();

    public native boolean WebRTCsurfacesRecreated(int type);

    public native boolean rotateCamera(int camera, int angle);

    public native boolean setXSISettings(XsiSettings xsiSettings);

    public native void holdCallWithListener(int callId, OperationListener listener);

    public native boolean holdCall(int callID);

    public native boolean resumeCall(int callID);

    public native boolean isCallHandoverInProgress();

    /**
     * Private entry point for the three `pushNotification_*` wrappers. They pass the notification
     * type string plus a positional parameter array.
     */
    private native boolean handlePushNotification(String call, String[] params);

    public native void updateConfig(String config);

    public native void initWebRTC(Context context);

    public native void initializeUVSConference(String conferenceUrl, String conferenceCode);

    public native void addParticipantToConferenceWithID(int conferenceId, int[] callIDs);

    public native void addParticipantToConferenceWithURI(int conferenceId, String[] uri, int[] callIDs);

    public native void createConferenceWithID(int callIdToConference, int callId, int[] callIDs);

    public native void createConferenceWithURI(int callId, int callIdToConference, String[] uris, int[] callIDs);

    public native void doFailback();

    public native void sendSecurityClassificationLevel(String newLevel);

    public native boolean acceptIncomingAudioCall(int callID);

    public native boolean acceptIncomingVideoCall(int callID);
 
    public native void addVideo(int callID);

    public native void acceptVideoInvite(int callID);

    public native void rejectVideoInvite(int callID);

    public native void removeVideo(int callID);

    public native void runJNITPThread();

    /**
     * Private native overload. The public `setPaniHeaderInfo(PaniHeaderInfo)` unpacks the object
     * into these three primitives.
     */
    private native void setPaniHeaderInfo(int cellID, double latitude, double longitude);

    public native void clearPaniHeaderInfo();

    public native void rejectCall(int callID);

    public native void hangupCall(int callID);

    public native boolean startOutgoingAudioCall(int callID, String uri);

    public native boolean startOutgoingVideoCall(int callID, String uri);

    public native void muteCall(int callID, boolean isMuted);

    public native void transferCall(int callIDTransferFrom, int callIDTransferTo, String uri);

    public native void sendDTMF(int callId, int digit, boolean isDTMFSenverInband);

    public native void sendRefreshRegister();

    public native boolean connectSip();

    public native void disconnectSip();

    public native void PauseCallRecording(int callId);

    public native void ResumeCallRecording(int callId);

    public native boolean swapCamera(int cameraId);

    public native void StartCallRecording(int callId);

    public native void StopCallRecording(int callId);

    /**
     * Shows the pattern most callbacks here follow: log immediately, then queue the work on
     * `callBacksPool`. The call manager runs on the executor thread, not on the native caller's
     * thread. The parameter is final so the anonymous `Runnable` can capture it.
     */
    public void onEarlyMediaReceived(final int callId) {
        Log.d(TAG, "onEarlyMediaReceived call id:" + callId);
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onEarlyMediaReceived(callId);
            }
        });
    }

    /**
     * Unlike most callbacks, the three recording-state methods call the recording manager directly
     * on the calling thread, without the executor.
     */
    public void onRecordingStarted() {
        Log.d(TAG, "[callRecording] onRecordingStarted");
        CallRecordingManager.getInstance().onRecordingStarted();
    }

    public void onRecordingStopped() {
        Log.d(TAG, "[callRecording] onRecordingStopped");
        CallRecordingManager.getInstance().onRecordingStopped();
    }

    public void onRecordingPaused() {
        Log.d(TAG, "[callRecording] onRecordingPaused");
        CallRecordingManager.getInstance().onRecordingPaused();
    }

    /**
     * Answers synchronously because the native caller needs the value returned. It reads the
     * connection manager's current network type id.
     */
    public int getNetworkType() {
        Log.d(TAG, "getNetworkType");
        return ClientCommonApplication.getInstance().getConnectionManager().getNetworkTypeId();
    }

    /**
     * The level name arrives with double quotes. All `"` characters are stripped before it is
     * handed on, so `"Level1"` (with quotes) becomes `Level1`.
     */
    public void onInCallSecurityClassificationChanged(String levelName, int callID) {
        Log.d(TAG, "onInCallSecurityClassificationChanged " + levelName + " callId "
                + callID);
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                String level = levelName.replace("\"", "");
                ClientCommonApplication.getInstance().getSipCallManager()
                        .securityClassificationLevelModified(callID, level);
            }
        });
    }

    /**
     * Passes the raw XML string unchanged to the security classification manager. Any parsing
     * happens there.
     */
    public void onSecurityClassificationChanged(String xmlString) {
        Log.d(TAG, "setSecurityClassificationLevel " + xmlString);

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSecurityClassificationManager()
                        .setSecurityClassificationData(xmlString);
            }
        });
    }

    public void onSecurityClassificationIndicationFailed() {
        Log.d(TAG, "onSecurityClassificationIndicationFailed ");

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication
                        .getInstance()
                        .getSecurityClassificationManager()
                        .onSecurityClassificationIndicationFailed();
            }
        });
    }

    /**
     * The recording mode string is forwarded untouched. Unlike the recording start, stop and pause
     * callbacks, this one goes through the executor.
     */
    public void onCallRecordingModeChanged(final String callRecordingMode) {
        Log.d(TAG, "[callRecording] onCallRecordingModeChanged " + callRecordingMode);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                CallRecordingManager.getInstance().onCallRecordingModeChanged(callRecordingMode);
            }
        });
    }

    /**
     * All six call details are captured and forwarded in the same order, so the call manager gets
     * exactly what the native side reported.
     */
    public void onIncomingCall(final int callID, final String callerHeader, final String displayName,
            final String callername, final String callNumber, final boolean hasVideo) {
        Log.d(TAG, String.format("onIncomingCall %d %s", callID, callername));

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onIncomingCall(callID, callerHeader, displayName,
                        callername, callNumber, hasVideo);
            }
        });
    }

    /**
     * The log text says "Answered", but the manager method called is
     * `onIncomingCallAcceptedSuccess`.
     */
    public void onIncomingCallAcceptedSuccess(final int callId) {
        Log.d(TAG, "onIncomingCallAnsweredSuccess " + callId);

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onIncomingCallAcceptedSuccess(callId);
            }
        });
    }

    public void onCallTerminated(final int callID) {
        Log.d(TAG, String.format("onCallTerminated %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager()
                        .onCallTerminated(callID);
            }
        });
    }

    /**
     * The video flag, remote user and calling number are passed along with the call id, so the
     * call manager can set up audio or video for the answered call.
     */
    public void onOutgoingCallAnswered(final int callID, final boolean hasVideo, final String toUser,
            final String callingNumber) {
        Log.d(TAG, String.format("onOutgoingCallAnswered %d", callID));
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager()
                        .onOutgoingCallAnswered(callID, hasVideo, toUser, callingNumber);
            }
        });
    }

    public void onOutgoingCallRejected(final int callID) {
        Log.d(TAG, String.format("onOutgoingCallRejected %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallRejected(callID);
            }
        });
    }

    public void onCallCompletedElsewhere(final int callID) {
        Log.d(TAG, String.format("onCallCompletedElsewhere %d", callID));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallCompletedElsewhere(callID);
            }
        });

    }

    public void onCallRingSplash(final int callID) {
        Log.d(TAG, String.format("onCallRingSplash %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallRingSplash(callID);
            }
        });
    }

    public void onRemoteHold(final int callID) {
        Log.d(TAG, String.format("onRemoteHold %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onRemoteHold(callID);
            }
        });
    }

    public void onRemoteResume(final int callID) {
        Log.d(TAG, String.format("onRemoteResume %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onRemoteResume(callID);
            }
        });
    }

    /**
     * Routed to the call manager's `onCallHoldUpdated`, not to a method with the same name as this
     * callback.
     */
    public void onCallUpdated(final int callID) {
        Log.d(TAG, String.format("onCallUpdated %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallHoldUpdated(callID);
            }
            
        });
    }

    public void onVideoInvite(final int callID) {
        Log.d(TAG, String.format("onVideoInvite %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onVideoInvite(callID);
            }
        });
    }

    public void onDowngradeToAudio(final int callID) {
        Log.d(TAG, String.format("onDowngradeToAudio %d", callID));
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onDowngradeToAudio(callID);
            }
        });
    }

    /**
     * Indicates when participant has been added to existing call successfully
     */
    public void onConferenceParticipantAddSuccess(final int conferenceId, final int callID, final String username) {
        Log.d(TAG, "onConferenceParticipantAddSuccess " + "username: " + username + "conferenceId: " + conferenceId
                + " callId: " + callID);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // Only the call id reaches the call manager. The conference id and username appear
                // only in the log line.
                ClientCommonApplication
                        .getInstance()
                        .getSipCallManager()
                        .onConferenceParticipantAddSuccess(callID);
            }
        });

    }

    /**
     * Indicates when participant has not been added to existing call
     */
    public void onConferenceParticipantAddFailed(final int conferenceId, final int callID, final String username) {
        Log.d(TAG, "onConferenceParticipantAddFailed " + "username: " + username + "conferenceId: " + conferenceId
                + " callId: " + callID);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // The call id and username are forwarded. The conference id is used only for
                // logging.
                ClientCommonApplication.getInstance().getSipCallManager()
                        .onConferenceParticipantAddFailed(callID, username);
            }
        });
    }

    public void onUpgradeToVideoAccepted(final int callID) {
        Log.d(TAG, String.format("onUpgradeToVideoAccepted %d", callID));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onUpgradeToVideoAccepted(callID);
            }
        });
    }

    /**
     * Indicates when conference has been successfully created
     */
    public void onConferenceCreateSuccess(final int conferenceId) {
        Log.d(TAG, "onConferenceCreateSuccess() conference ID: " + conferenceId);

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateSuccess(conferenceId);
            }
        });
    }

    /**
     * Indicates when conference has not been successfully created
     */
    public void onConferenceCreateFailed(final int conferenceId) {
        Log.d(TAG, "onConferenceCreateFailed() conference ID: " + conferenceId);

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateFailed(conferenceId);
            }
        });
    }

    /**
     * The voicemail count goes to the application object, not to the call manager.
     */
    public void onMwiNotify(final int count) {
        Log.d(TAG, "[trace] onMwiNotify(): " + count);
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().notifyVoiceMailMessageCountChanged(count);
            }
        });
    }

    /**
     * Runs on the executor, and any exception inside is caught and logged, so a failed release
     * does not end the worker thread.
     */
    public void onPushCallRejected(final String username) {
        Log.i(TAG, "onPushCallRejected username: " + username);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String mode = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getRejectWithXSIMode();
                    // With mode `"ignore"` nothing is sent. Any other value, including null, goes
                    // on to release the call through the XSI manager.
                    if (!"ignore".equals(mode)) {
                        XsiManager xsiManager =ClientCommonApplication.getInstance().getPushNotificationsManager()
                            .getXsiManager();
                        int reason = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getRejectReason();
                        boolean decline = true;
                        // Example: with mode `"decline_false"` the configured reason is replaced
                        // by 0 and decline becomes false. With any other non-ignore mode, decline
                        // is true and the configured reject reason is used as is.
                        if ("decline_false".equals(mode)) {
                            reason = 0;
                            decline = false;
                        }
                        // The last argument passes no listener.
                        xsiManager.releaseCall(username, decline, reason, null);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to reject push call", ex);
                }
            }
        });
    }

    /**
     * Synchronous query: reports whether a regular phone call is active, according to the app's
     * phone call state handler.
     */
    public boolean isNativeCallInProgress() {
        return ClientCommonApplication.getInstance().getPhoneCallStateHandler().isPhoneCallInProgress();
    }

    /**
     * Compares the destination with this device's own line/port preference. A null destination
     * gives false when the stored endpoint is non-null.
     */
    public boolean isSameEndpoint(String destination) {
        String endpoint = UCSharedPreference.getOwnLinePort();
        return endpoint.equals(destination);
    }

    /**
     * Inverts the cellular preference: if VoIP over cellular is enabled this returns false, and if
     * it is disabled it returns true.
     */
    public boolean voipCallsOnWiFiOnly() {
        return !UCSharedPreference.isVoipOverCellularEnabled();
    }

    /**
     * Handover start and completion both go through the single executor, so the call manager
     * always sees the start before the completion if they were raised in that order.
     */
    public void onCallHandoverStarted() {
        Log.i(TAG, "onCallHandoverStarted()");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallHandoverStarted();
            }
        });
    }

    public void onCallHandoverCompleted(final boolean success) {
        Log.i(TAG, "onCallHandoverCompleted(): " + success);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallHandoverCompleted(success);
            }
        });
    }

    @Override
    public void onConnectionFailed(final int reason) {
        Log.d(TAG, "onConnectionFailed");

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onConnectionFailed(reason);
            }
        });
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected");

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onConnected();
            }
        });
    }

    @Override
    public void onConnectionLost() {
        Log.d(TAG, "onConnectionLost");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onConnectionLost();
            }
        });
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onDisconnected();
            }
        });
    }

    public void onIncomingCallFailed(final int reason) {
        Log.i(TAG, "onIncomingCallFailed: " + reason);

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /* SIP PANI methods */

    public void setPaniHeaderInfo(PaniHeaderInfo paniInfo) {
        // Logs the location values before forwarding them.
        Log.d(TAG, "[pani] lat: " + paniInfo.getLatitude() + " long: " + paniInfo.getLongitude() + " cid: " + paniInfo.getCellId());
        // Passes cell id, latitude and longitude in that order to the native overload.
        setPaniHeaderInfo(paniInfo.getCellId(),paniInfo.getLatitude(), paniInfo.getLongitude());
    }

    /**
     * Runs on the calling thread without the executor and shows a localized "user busy" message
     * through `BackgroundToast`.
     */
    public void onUserBusy() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        BackgroundToast.show(app, app.getString(R.string.user_busy));
    }

    /* START RING */

    public void startRing() {
        // Ringtone start and stop go through the single executor, so a stop raised after a start
        // is handled after it.
        Log.d(TAG, "startRing was called.");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startRingtoneAndVibration();
            }
        });
    }

    public void stopRing() {
        Log.d(TAG, "stopRing was called");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getCallControllerBusinessLogic().stopRingtone();
            }
        });
    }

    /**
     * Starts the ringback tone through the call controller on the executor thread.
     */
    public void startRingBack() {
        Log.d(TAG, "startRingBack was called");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startRingBack();
            }
        });
    }

    /**
     * Stores the native DNS cache bytes as Base64 text in preferences, because the preference
     * store holds strings.
     */
    public void saveDnsCache(byte[] cache) {
        Log.d(TAG, "saveDnsCache was called");
        PreferenceManager preferenceManager = ClientCommonApplication.getInstance().getPreferenceManager();

        // A null cache deletes the stored entry, so a later `loadDnsCache` returns null instead of
        // stale data.
        if (cache != null) {
            try {
                // Example: bytes {1, 2, 3} encode to "AQID", plus the line break that
                // `Base64.DEFAULT` adds. `loadDnsCache` decodes with the same flag, which gives
                // the original three bytes back.
                String base64Cache = Base64.encodeToString(cache, Base64.DEFAULT);
                preferenceManager.storePreference(DNS_CACHE_PREF, base64Cache);

            } catch (Exception ex) {
                Log.e(TAG, "Failed to encode", ex);
            }

        } else {

            preferenceManager.deletePreference(DNS_CACHE_PREF);
        }
    }

    /**
     * Returns the bytes saved by `saveDnsCache`, or null when nothing is stored or the stored text
     * cannot be decoded.
     */
    public byte[] loadDnsCache() {
        Log.d(TAG, "loadDnsCache was called");
        PreferenceManager preferenceManager = ClientCommonApplication.getInstance().getPreferenceManager();

        // A null default lets the method tell a missing entry apart from a stored one.
        String base64Cache = preferenceManager.getPreference(DNS_CACHE_PREF, null);
        byte[] cache = null;
        if (base64Cache != null) {

            try {
                // `Base64.decode` throws `IllegalArgumentException` on malformed input. The catch
                // below turns that into a logged error and a null result.
                cache = Base64.decode(base64Cache, Base64.DEFAULT);

            } catch (Exception ex) {
                Log.e(TAG, "Failed to decode", ex);
            }
        }

        return cache;
    }

    public void onTransferFailed() {
        Log.d(TAG, "onTransferFailed was called");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onTransferFailed();
            }
        });
    }

    /**
     * The new URI and display name are forwarded with the call id, so the call manager can update
     * what it shows for that call.
     */
    public void onReplaceCallInfo(final int callID, final String newUri, final String newDisplayName) {
        Log.d(TAG, "onReplaceCallInfo was called");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onReplaceCallInfo(
                        callID, newUri, newDisplayName);
            }
        });
    }

    public void onBWKSRemotePartyInfo(final int callID, final String userID, final String userDN) {
        Log.d(TAG, "onBWKSRemotePartyInfo was called");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * The logout itself runs on the executor thread through the application object.
     */
    public void onForceLogout() {
        Log.d(TAG, "onForceLogout was called");
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().onForceLogout();
            }
        });
    }


    /**
     * The new register expiry value is handed to `WiFiWakeService` on the executor thread.
     */
    public void onRegisterExpiresUpdated(final int expire) {
        Log.d(TAG, "onRegisterExpiresUpdated was called expire:" + expire);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                WiFiWakeService.setRegisterExpire(expire);
            }
        });
    }

    /**
     * Acquire and release run synchronously on the caller's thread, unlike the register-related
     * callbacks, which are queued.
     */
    public void acquireWakeLock() {
        WiFiWakeService.acquireWakeLock();
    }

    public void releaseWakeLock() {
        WiFiWakeService.releaseWakeLock();
    }

    /**
     * Tells `WiFiWakeService` on the executor thread that a register refresh has finished.
     */
    public void onRefreshRegisterFinished() {
        Log.d(TAG, "onRefreshRegisterFinished()");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                WiFiWakeService.refreshRegisterFinished();
            }
        });
    }

    public void onFailbackFinished() {
        Log.d(TAG, "onFailbackFinished()");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    /**
     * Maps the native level string to a log call. Note that `"w"` is written at info level, and
     * any unknown or null level falls to debug.
     */
    public void onLog(String msg, String level) {
        try {
            if ("w".equals(level)) {
                Log.i("native", msg);
            } else if ("e".equals(level)) {
                Log.e("native", msg);
                // An error-level message is also recorded through `logNativeCrash`, and the log
                // buffer is flushed at once, so the message is written out even if the process
                // ends soon after.
                ClientCommonApplication.getInstance().logNativeCrash(msg);
                onFlushBuffer();
            } else if ("i".equals(level)) {
                Log.i("native", msg);
            } else if ("v".equals(level)) {
                Log.v("native", msg);
            } else {
                Log.d("native", msg);
            }
        } catch (Exception ex) {
            // If the logging itself throws, the message is logged again at error level together
            // with the exception.
            Log.e("native", msg, ex);
        }
    }

    /**
     * Logs a marker and then asks the logger to flush its buffer. `onLog` calls it after every
     * error-level message.
     */
    public void onFlushBuffer() {
        Log.d("native", "Flush buffer");
        Log.flushBuffer();
    }

    /**
     * Hands the timer length in seconds to `FailbackTimerService` on the executor thread. Unlike
     * most callbacks, it logs nothing.
     */
    public void onCreateFailbackTimer(final int seconds) {
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                FailbackTimerService.onCreateFailbackTimer(seconds);
            }
        });
    }

    /* JNI TP information and error callbacks */

    public static final int SIP_ERR_NO_ERROR = 0;
    /**
     * Error codes in the numeric range reported by the native side. The other groups below are
     * separate numbering spaces, so the same number can appear in more than one group.
     */
    public static final int SIP_ERR_OUT_OF_MEMORY = 1;
    public static final int SIP_ERR_NO_HOST = 2;
    public static final int SIP_ERR_NULL_CREDENTIALS = 3;
    public static final int SIP_ERR_USER_NOT_FOUND = 4;
    public static final int CS_CALL_IN_PROGRESS = 3;

    public static final int VOIP_CALL_IN_ALERTEDG_STATE = 4;

    /**
     * Media failure codes.
     */
    public static final int AUDIO_CODEC_NEGOTIATION_FAILED = 0;
    public static final int VIDEO_CODEC_NEGOTIATION_FAILED = 1;
    public static final int SRTP_NEGOTIATION_FAILED = 2;
    public static final int AUDIO_CHANNEL_FAILED = 5;
    public static final int VIDEO_CHANNEL_FAILED = 6;

    /**
     * The remote IP string is forwarded unchanged for the video debug text.
     */
    public void onVideoCallChangeDebugText(final String remoteIP) {
        Log.d(TAG, String.format("onVideoCallChangeDebugText %s", remoteIP));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onVideoCallChangeDebugText(remoteIP);
            }
        });
    }

    /**
     * The signal level is passed to the call manager's `onCallQualityChanged`.
     */
    public void onSetSignalLevel(final int level) {
        Log.d(TAG, String.format("onSetSignalLevel %d", level));

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallQualityChanged(level);
            }
        });
    }

    /**
     * Starts a new plain thread, separate from the callback executor, that calls `runJNITPThread`.
     * An `Exception` thrown from it is logged with its message, and the thread then ends. The
     * method returns as soon as the thread is started.
     */
    public void runJavaTPThread() {
        Thread th = new Thread() {
            public void run() {
                try {
                    runJNITPThread();
                } catch (Exception ex) {
                    Log.e("runJavaTPThread", ex.getMessage());
                }
            }
        };
        th.start();
    }

    /**
     * The local and remote aspect ratios are applied through the executor, in the order they
     * arrive.
     */
    public void setLocalRatio(final float ratio) {
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().setLocalSurfaceAspectRatio(ratio);
            }
        });
    }

    public void setRemoteRatio(final float ratio) {
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().setRemoteSurfaceAspectRatio(ratio);
            }
        });
    }

    /**
     * Runs synchronously and returns the call manager's surface as a plain `Object`, since the
     * native caller needs the value at once.
     */
    public Object getLocalSurface() {
        Object res = ClientCommonApplication.getInstance().getSipCallManager().getLocalSurface();
        return res;
    }

    public Object getRemoteSurface() {
        Object res = ClientCommonApplication.getInstance().getSipCallManager().getRemoteSurface();
        return res;
    }

    /**
     * Returns true only when the device model string exactly equals one of two hard-coded model
     * codes. Every other device returns false.
     */
    public boolean isVP9Supported() {
        return "SM-G920F".equals(android.os.Build.MODEL) || "SM-G925F".equals(android.os.Build.MODEL);
    }

    /**
     * Shows the missed-call notification directly on the calling thread, without the executor.
     */
    public void addMissedCall(String name) {
        ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(name);
    }

    /**
     * Packs a new-call push into twelve strings. The array index is the only label each field has,
     * so this order and the receiver's must stay in step. The two boolean fields are sent as
     * "true" or "false".
     */
    public boolean pushNotification_NewCall(NewCallPushNotification pushNotification) {

        String[] mParams = new String[12];
        mParams[0] = pushNotification.getSender();
        mParams[1] = pushNotification.getPassertedIdentity();
        mParams[2] = String.valueOf(pushNotification.isPrivacy());
        mParams[3] = pushNotification.getCallingNumber();
        mParams[4] = pushNotification.getAppearance();
        mParams[5] = pushNotification.getCallTo();
        mParams[6] = pushNotification.getRedirectingNumber();
        mParams[7] = pushNotification.getServiceIndicator();
        mParams[8] = pushNotification.getSdp();
        mParams[9] = pushNotification.getCallId();
        mParams[10] = String.valueOf(pushNotification.isSilentAlert());
        mParams[11] = pushNotification.getCallingURI();

        // The notification type string chooses how the parameter array is read, and the native
        // result is returned to the caller.
        return handlePushNotification(pushNotification.getType(), mParams);
    }

    /**
     * Three fields in fixed order: user, call id, reason.
     */
    public boolean pushNotification_CallStatusChange(CallStatusChangePushNotification pushNotification) {
        String[] mParams = new String[3];
        mParams[0] = pushNotification.getUser();
        mParams[1] = pushNotification.getCallId();
        mParams[2] = pushNotification.getReason();
        return handlePushNotification(pushNotification.getType(), mParams);
    }

    /**
     * Five fields: the user, then the new, old, new-urgent and old-urgent voicemail counts.
     */
    public boolean pushNotification_MWI(VMPushNotification pushNotification) {
        String[] mParams = new String[5];
        mParams[0] = pushNotification.getUser();
        // Counts are sent as decimal text, so a new-voicemail count of 3 becomes "3".
        mParams[1] = String.valueOf(pushNotification.getNewVM());
        mParams[2] = String.valueOf(pushNotification.getOldVM());
        mParams[3] = String.valueOf(pushNotification.getNewUrgentVM());
        mParams[4] = String.valueOf(pushNotification.getOldUrgentVM());
        return handlePushNotification(pushNotification.getType(), mParams);
    }

    // called from jni
    public boolean hasCellularLock() {
        // Synchronous, like the lock and unlock methods below, so the native caller gets the
        // connection manager's boolean back directly.
        return ClientCommonApplication.getInstance().getConnectionManager().hasCellularLock();
    }

    // called from jni
    public boolean lockCellularNetwork() {
        return ClientCommonApplication.getInstance().getConnectionManager().lockCellularNetwork();
    }

    // called from jni
    public boolean unlockCellularNetwork() {
        return ClientCommonApplication.getInstance().getConnectionManager().unlockCellularNetwork();
    }
}
