/*
 * All engine state is static and guarded by LOCK, so every TPJniManager instance shares one fake
 * engine until the Robolectric resetter clears it between tests. Natives that change calls mostly
 * post work to one daemon scheduled thread; each posted task runs under LOCK and queues its
 * callbacks, which then run in order by reflection, outside the lock. Registration happens only
 * when connectSip's posted task finds a user, password and host in the config XML, and outgoing
 * calls need an id from createOutgoingCall before a start call. Tests drive the far end with the
 * static methods and call flush before checking results.
 */
package com.belrito.standin;

import android.content.Context;
import android.os.PowerManager;

import com.belrito.xsicore.XsiSettings;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * Stands in for the SIP/media engine (libtp2 and its WebRTC media), the native side of
 * com.belrito.android.common.jni.TPJniManager, which is not to be had. A plain engine: it registers with
 * the SIP credentials of the device config given to init/updateConfig, keeps the calls (fresh ids from
 * createOutgoingCall) and answers each native call as the real engine does, on its own thread, through
 * TPJniManager's own Java callbacks (ringing, answer, hold, transfer, conference, hang-up...). The far end is
 * played by the static methods (incoming call, answer, reject, remote hold/resume, hang up) or by the
 * automatic answer of setAutoAnswer. Natives not shadowed here (logging, PANI, FAC numbers, the WebRTC "RX"
 * settings, rejectVideoInvite, runJNITPThread) have nothing to answer and stay no-ops.
 * TPJniManager is named by class name and called back by reflection, so that this compiles before the app does.
 */
@Implements(className = "com.belrito.android.common.jni.TPJniManager", isInAndroidSdk = false)
public class ShadowTPJniManager {

    private static final String OPERATION_LISTENER = "com.belrito.android.common.listener.OperationListener";
    private static final int SIP_ERR_NO_HOST = 2;
    private static final int SIP_ERR_NULL_CREDENTIALS = 3;
    private static final int REGISTER_EXPIRES = 3600;
    private static final float VIDEO_RATIO = 4f / 3f;

    @RealObject
    private Object realObject;

    private static final Object LOCK = new Object();
    private static volatile Object tp;
    private static volatile ScheduledExecutorService engine;
    private static String config;
    private static volatile String registeredUser;
    private static volatile boolean networkUp = true;
    private static volatile boolean webRtc;
    private static boolean echoNext;
    private static volatile boolean acceptVideo = true;
    private static volatile int registrationFailure;
    private static volatile long autoAnswerMs = -1;
    private static int nextId;
    private static String conferenceBridge;
    private static volatile List<String> securityLevels;
    private static String securityOverride = "";
    private static final Map<Integer, Leg> legs = new LinkedHashMap<Integer, Leg>();
    private static final Set<String> unreachable = new HashSet<String>();
    private static final Map<String, Integer> webRtcSettings = new HashMap<String, Integer>();
    private static final List<String[]> pushCallsWaiting = new ArrayList<String[]>();
    private static List<Runnable> emitted;

    /** A call leg of the engine. */
    private static final class Leg {
        final int id;
        String uri = "";
        String state = "idle";
        boolean video;
        boolean held;
        boolean muted;
        boolean conference;
        String pushCallId;
        final StringBuilder dtmf = new StringBuilder();
        final List<String> participants = new ArrayList<String>();

        Leg(int id) {
            this.id = id;
        }

        boolean established() {
            return "active".equals(state);
        }
    }

    @Resetter
    public static void reset() {
        synchronized (LOCK) {
            if (engine != null) {
                engine.shutdownNow();
            }
            engine = null;
            tp = null;
            config = null;
            registeredUser = null;
            networkUp = true;
            webRtc = false;
            echoNext = false;
            acceptVideo = true;
            registrationFailure = 0;
            autoAnswerMs = -1;
            nextId = 0;
            conferenceBridge = null;
            securityLevels = null;
            securityOverride = "";
            legs.clear();
            unreachable.clear();
            webRtcSettings.clear();
            pushCallsWaiting.clear();
        }
    }

    // ======== the far end and the network, for tests and the start runner

    /** A call from fromUri (e.g. "sip:bob@127.0.0.1") rings; returns its id, or -1 when not registered. */
    public static int incomingCall(String fromUri, String displayName, boolean video) {
        synchronized (LOCK) {
            if (registeredUser == null) {
                return -1;
            }
            Leg leg = newLeg();
            leg.uri = fromUri;
            leg.video = video;
            leg.state = "incoming";
            post(() -> ring(leg, displayName));
            return leg.id;
        }
    }

    /** The callee of an outgoing call answers. */
    public static void answer(int id) {
        post(() -> {
            Leg leg = leg(id, "calling");
            if (leg != null) {
                leg.state = "active";
                callback("stopRing");
                callback("onOutgoingCallAnswered", id, leg.video, "", "");
                startVideo(leg);
            }
        });
    }

    /** The callee of an outgoing call refuses it (busy). */
    public static void reject(int id) {
        post(() -> {
            Leg leg = leg(id, "calling");
            if (leg != null) {
                leg.state = "ended";
                callback("stopRing");
                callback("onOutgoingCallRejected", id);
            }
        });
    }

    /** The far end hangs up (or the caller of a ringing incoming call gives up). */
    public static void hangUp(int id) {
        post(() -> end(leg(id, null)));
    }

    /** The ringing incoming call is answered on another device of the user. */
    public static void answerElsewhere(int id) {
        post(() -> {
            Leg leg = leg(id, "incoming");
            if (leg != null) {
                leg.state = "ended";
                callback("stopRing");
                callback("onCallCompletedElsewhere", id);
            }
        });
    }

    /** The far end puts the call on hold. */
    public static void remoteHold(int id) {
        post(() -> {
            if (leg(id, "active") != null) {
                callback("onRemoteHold", id);
            }
        });
    }

    /** The far end takes the call off hold. */
    public static void remoteResume(int id) {
        post(() -> {
            if (leg(id, "active") != null) {
                callback("onRemoteResume", id);
            }
        });
    }

    /** The far end asks to add video to an audio call. */
    public static void requestVideo(int id) {
        post(() -> {
            Leg leg = leg(id, "active");
            if (leg != null && !leg.video) {
                callback("onVideoInvite", id);
            }
        });
    }

    /** Outgoing calls are answered after ms milliseconds; -1 (the default): only by answer(id). */
    public static void setAutoAnswer(long ms) {
        autoAnswerMs = ms;
    }

    /** Calls to this user part or URI are refused: outgoing calls, conference participants, transfer targets. */
    public static void setUnreachable(String userOrUri) {
        synchronized (LOCK) {
            unreachable.add(userOrUri);
        }
    }

    /** Whether the far end accepts a request to add video (default true). */
    public static void setAcceptVideo(boolean accept) {
        acceptVideo = accept;
    }

    /** The registrar refuses the next registrations with this reason (4 unknown user, 2 no host); 0 accepts. */
    public static void setRegistrationFailure(int reason) {
        registrationFailure = reason;
    }

    /** The registration is lost (server gone). */
    public static void loseConnection() {
        post(() -> {
            if (registeredUser != null) {
                registeredUser = null;
                callback("onConnectionLost");
            }
        });
    }

    /** The security classification levels the server assigns the user (highest first). */
    public static void setSecurityClassification(String... levels) {
        securityLevels = new ArrayList<String>(java.util.Arrays.asList(levels));
        post(() -> {
            if (registeredUser != null) {
                callback("onSecurityClassificationChanged", securityXml());
            }
        });
    }

    public static boolean isRegistered() {
        return registeredUser != null;
    }

    /** The SIP user name of the registration, or null. */
    public static String registeredUser() {
        return registeredUser;
    }

    /** The id of the newest call whose URI contains the text, or -1. */
    public static int findCall(String uriPart) {
        synchronized (LOCK) {
            int found = -1;
            for (Leg leg : legs.values()) {
                if (leg.uri != null && leg.uri.contains(uriPart)) {
                    found = leg.id;
                }
            }
            return found;
        }
    }

    /** idle, calling, incoming, active, held, conference or ended; null for an unknown id. */
    public static String state(int id) {
        synchronized (LOCK) {
            Leg leg = legs.get(id);
            return leg == null ? null : leg.established() && leg.held ? "held"
                    : leg.established() && leg.conference ? "conference" : leg.state;
        }
    }

    public static String uri(int id) {
        Leg leg = get(id);
        return leg == null ? null : leg.uri;
    }

    /** The DTMF digits sent in the call. */
    public static String dtmf(int id) {
        synchronized (LOCK) {
            Leg leg = legs.get(id);
            return leg == null ? null : leg.dtmf.toString();
        }
    }

    public static boolean isMuted(int id) {
        Leg leg = get(id);
        return leg != null && leg.muted;
    }

    public static boolean isVideo(int id) {
        Leg leg = get(id);
        return leg != null && leg.video;
    }

    /** The users in the conference call. */
    public static List<String> participants(int conferenceId) {
        synchronized (LOCK) {
            Leg leg = legs.get(conferenceId);
            return leg == null ? new ArrayList<String>() : new ArrayList<String>(leg.participants);
        }
    }

    /** Waits until the engine and TPJniManager's callback thread have handled everything posted so far. */
    public static void flush() throws Exception {
        ScheduledExecutorService e = engine;
        if (e != null) {
            e.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        Object manager = tp;
        if (manager != null) {
            Field pool = manager.getClass().getDeclaredField("callBacksPool");
            pool.setAccessible(true);
            ((ExecutorService) pool.get(manager)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
    }

    // ======== natives: start-up, registration, network

    @Implementation
    protected boolean enableFIPS(boolean useFIPS) {
        bind();
        return true;
    }

    @Implementation
    protected void startTP(PowerManager.WakeLock wakeLock) {
        bind();
    }

    @Implementation
    protected void initWebRTC(Context context) {
        bind();
        webRtc = true;
    }

    /** Called (ConnectionManager) with the device config XML first; the other arguments are not needed here. */
    @Implementation
    protected void init(String configXml, String userAgent, String filesDir, boolean pushEnabled, byte[] certs,
            String certPassword) {
        bind();
        config = configXml;
    }

    @Implementation
    protected void updateConfig(String configXml) {
        bind();
        config = configXml;
    }

    @Implementation
    protected boolean setXSISettings(XsiSettings xsiSettings) {
        return xsiSettings != null;
    }

    @Implementation
    protected boolean addCertificate(byte[] cert) {
        return cert != null && cert.length > 0;
    }

    @Implementation
    protected boolean connectSip() {
        bind();
        final String xml = config;
        post(() -> register(xml));
        return xml != null;
    }

    @Implementation
    protected boolean isSipConnected() {
        return registeredUser != null;
    }

    @Implementation
    protected void sendRefreshRegister() {
        post(() -> callback("onRefreshRegisterFinished"));
    }

    @Implementation
    protected void disconnectSip() {
        post(() -> {
            for (Leg leg : new ArrayList<Leg>(legs.values())) {
                if (!"idle".equals(leg.state)) {
                    end(leg(leg.id, null));
                }
            }
            registeredUser = null;
            callback("onDisconnected");
        });
    }

    @Implementation
    protected void unload() {
        synchronized (LOCK) {
            registeredUser = null;
            config = null;
            legs.clear();
            pushCallsWaiting.clear();
        }
    }

    @Implementation
    protected void internetAvailabilityChanged(int[] networkTypes, String[] networkIds) {
        networkUp = networkTypes != null && networkTypes.length > 0;
        if (!networkUp) {
            loseConnection();
        }
    }

    @Implementation
    protected void doFailback() {
        post(() -> callback("onFailbackFinished"));
    }

    @Implementation
    protected boolean handlePushNotification(String type, String[] params) {
        bind();
        if ("NewCall".equals(type) && params.length > 11) {
            String caller = params[11] != null && !params[11].isEmpty() ? params[11] : params[0];
            String name = params[1] != null && !params[1].isEmpty() ? params[1] : params[0];
            boolean video = params[8] != null && params[8].contains("m=video");
            synchronized (LOCK) {
                if (credentials(config) == null) {
                    post(() -> callback("onPushCallRejected", params[9]));
                    return false;
                }
                if (registeredUser == null) {
                    pushCallsWaiting.add(new String[] {caller, name, String.valueOf(video), params[9]});
                } else {
                    pushCall(caller, name, video, params[9]);
                }
            }
            return true;
        } else if ("CallUpd".equals(type) && params.length > 2) {
            post(() -> {
                pushCallsWaiting.removeIf(waiting -> waiting[3].equals(params[1]));
                for (Leg leg : legs.values()) {
                    if ("incoming".equals(leg.state) && params[1] != null && params[1].equals(leg.pushCallId)) {
                        leg.state = "ended";
                        callback("stopRing");
                        boolean elsewhere = params[2] != null && params[2].toLowerCase().contains("answer");
                        callback(elsewhere ? "onCallCompletedElsewhere" : "onCallTerminated", leg.id);
                    }
                }
            });
            return true;
        } else if ("MWI".equals(type) && params.length > 1) {
            post(() -> callback("onMwiNotify", parseInt(params[1])));
            return true;
        }
        return false;
    }

    // ======== natives: calls

    @Implementation
    protected int createOutgoingCall() {
        bind();
        synchronized (LOCK) {
            return newLeg().id;
        }
    }

    @Implementation
    protected void nextCallIsEcho() {
        echoNext = true;
    }

    @Implementation
    protected boolean startOutgoingAudioCall(int callId, String uri) {
        return startOutgoing(callId, uri, false);
    }

    @Implementation
    protected boolean startOutgoingVideoCall(int callId, String uri) {
        return startOutgoing(callId, uri, true);
    }

    @Implementation
    protected boolean acceptIncomingAudioCall(int callId) {
        return accept(callId, false);
    }

    @Implementation
    protected boolean acceptIncomingVideoCall(int callId) {
        return accept(callId, true);
    }

    @Implementation
    protected void rejectCall(int callId) {
        post(() -> end(leg(callId, "incoming")));
    }

    @Implementation
    protected void hangupCall(int callId) {
        post(() -> end(leg(callId, null)));
    }

    @Implementation
    protected void stopCall(int callId) {
        post(() -> end(leg(callId, null)));
    }

    @Implementation
    protected boolean holdCall(int callId) {
        return setHeld(callId, true);
    }

    @Implementation
    protected boolean resumeCall(int callId) {
        return setHeld(callId, false);
    }

    @Implementation
    protected void holdCallWithListener(int callId, @ClassName(OPERATION_LISTENER) Object listener) {
        post(() -> {
            Leg leg = leg(callId, "active");
            if (leg != null) {
                leg.held = true;
            }
            String answer = leg != null ? "operationSuccessed" : "operationFailed";
            emit(() -> invoke(listener, answer));
        });
    }

    @Implementation
    protected void muteCall(int callId, boolean isMuted) {
        Leg leg = get(callId);
        if (leg != null) {
            leg.muted = isMuted;
        }
    }

    /** digit: the character code of 0-9, *, #. */
    @Implementation
    protected void sendDTMF(int callId, int digit, boolean isDTMFSentInband) {
        synchronized (LOCK) {
            Leg leg = legs.get(callId);
            if (leg != null && leg.established()) {
                leg.dtmf.append((char) digit);
            }
        }
    }

    /** Blind (callIdTransferTo -1: to uri) or attended (both calls leave). */
    @Implementation
    protected void transferCall(int callIdTransferFrom, int callIdTransferTo, String uri) {
        post(() -> {
            Leg from = leg(callIdTransferFrom, "active");
            Leg to = callIdTransferTo == -1 ? null : leg(callIdTransferTo, "active");
            boolean ok = from != null && (callIdTransferTo == -1 ? reachable(uri) : to != null && to != from);
            if (!ok) {
                callback("onTransferFailed");
                return;
            }
            from.state = "ended";
            callback("onCallTerminated", from.id);
            if (to != null) {
                to.state = "ended";
                callback("onCallTerminated", to.id);
            }
        });
    }

    // ======== natives: conference

    @Implementation
    protected void initializeUVSConference(String conferenceUrl, String conferenceCode) {
        conferenceBridge = conferenceUrl;
    }

    @Implementation
    protected void createConferenceWithURI(int conferenceId, int callId, String[] uris, int[] callIds) {
        post(() -> {
            Leg conf = startConference(conferenceId, callId);
            if (conf != null) {
                dialParticipants(conf, uris, callIds);
                end(leg(callId, null));
            }
        });
    }

    @Implementation
    protected void createConferenceWithID(int conferenceId, int callId, int[] callIds) {
        post(() -> {
            Leg conf = startConference(conferenceId, callId);
            if (conf != null) {
                moveParticipants(conf, callIds);
                end(leg(callId, null));
            }
        });
    }

    @Implementation
    protected void addParticipantToConferenceWithURI(int conferenceId, String[] uris, int[] callIds) {
        post(() -> dialParticipants(conference(conferenceId), uris, callIds));
    }

    @Implementation
    protected void addParticipantToConferenceWithID(int conferenceId, int[] callIds) {
        post(() -> moveParticipants(conference(conferenceId), callIds));
    }

    // ======== natives: video, recording, security classification, media settings

    @Implementation
    protected void addVideo(int callId) {
        post(() -> {
            Leg leg = leg(callId, "active");
            if (leg != null && !leg.video && acceptVideo) {
                leg.video = true;
                callback("onUpgradeToVideoAccepted", callId);
                startVideo(leg);
            } else if (leg != null && !leg.video) {
                callback("onDowngradeToAudio", callId);
            }
        });
    }

    @Implementation
    protected void removeVideo(int callId) {
        post(() -> {
            Leg leg = leg(callId, "active");
            if (leg != null && leg.video) {
                leg.video = false;
                callback("onDowngradeToAudio", callId);
            }
        });
    }

    @Implementation
    protected void acceptVideoInvite(int callId) {
        post(() -> {
            Leg leg = leg(callId, "active");
            if (leg != null) {
                leg.video = true;
                startVideo(leg);
            }
        });
    }

    @Implementation
    protected boolean WebRTCsurfacesRecreated(int callId) {
        Leg leg = get(callId);
        if (leg == null || !leg.video) {
            return false;
        }
        post(() -> startVideo(leg));
        return true;
    }

    /** Called with the call id as the camera. */
    @Implementation
    protected boolean rotateCamera(int callId, int angle) {
        Leg leg = get(callId);
        return leg != null && leg.video && angle % 90 == 0;
    }

    /** Called with the call id as the camera. */
    @Implementation
    protected boolean swapCamera(int callId) {
        Leg leg = get(callId);
        return leg != null && leg.video;
    }

    @Implementation
    protected boolean isCallHandoverInProgress() {
        return false;
    }

    @Implementation
    protected void StartCallRecording(int callId) {
        recording(callId, "onRecordingStarted");
    }

    @Implementation
    protected void PauseCallRecording(int callId) {
        recording(callId, "onRecordingPaused");
    }

    @Implementation
    protected void ResumeCallRecording(int callId) {
        recording(callId, "onRecordingStarted");
    }

    @Implementation
    protected void StopCallRecording(int callId) {
        recording(callId, "onRecordingStopped");
    }

    @Implementation
    protected void sendSecurityClassificationLevel(String newLevel) {
        post(() -> {
            if (securityLevels == null || !securityLevels.contains(newLevel)) {
                callback("onSecurityClassificationIndicationFailed");
                return;
            }
            securityOverride = newLevel;
            callback("onSecurityClassificationChanged", securityXml());
            for (Leg leg : legs.values()) {
                if (leg.established()) {
                    callback("onInCallSecurityClassificationChanged", newLevel, leg.id);
                }
            }
        });
    }

    @Implementation
    protected boolean WebRTCisEnabled() {
        return webRtc;
    }

    @Implementation
    protected void WebRTCsetNoiseSuppression(int level) {
        webRtcSettings.put("ns", level);
    }

    @Implementation
    protected int WebRTCgetNoiseSuppression() {
        return webRtcSettings.getOrDefault("ns", 2);
    }

    @Implementation
    protected void WebRTCsetAutomaticGainControlMode(int mode) {
        webRtcSettings.put("agc", mode);
    }

    @Implementation
    protected int WebRTCgetAutomaticGainControlMode() {
        return webRtcSettings.getOrDefault("agc", 2);
    }

    @Implementation
    protected void WebRTCsetAutomaticGainControlConfig(int targetLevelDbfs, int digitalCompressionGaindB,
            boolean limiterEnable) {
        webRtcSettings.put("agcTarget", targetLevelDbfs);
        webRtcSettings.put("agcGain", digitalCompressionGaindB);
        webRtcSettings.put("agcLimiter", limiterEnable ? 1 : 0);
    }

    @Implementation
    protected int WebRTCgetAutomaticGainControlConfigTargetLevel() {
        return webRtcSettings.getOrDefault("agcTarget", 3);
    }

    @Implementation
    protected int WebRTCgetAutomaticGainControlConfigDigitalCompressionGain() {
        return webRtcSettings.getOrDefault("agcGain", 9);
    }

    @Implementation
    protected boolean WebRTCgetAutomaticGainControlConfigLimiterEnable() {
        return webRtcSettings.getOrDefault("agcLimiter", 1) == 1;
    }

    @Implementation
    protected void WebRTCsetEchoControl(int level) {
        webRtcSettings.put("ec", level);
    }

    @Implementation
    protected int WebRTCgetEchoControl() {
        return webRtcSettings.getOrDefault("ec", 1);
    }

    @Implementation
    protected void WebRTCsetAcousticEchoControlforMobiles(int level, boolean comfortNoise) {
        webRtcSettings.put("aecm", level);
        webRtcSettings.put("aecmCng", comfortNoise ? 1 : 0);
    }

    @Implementation
    protected int WebRTCgetAcousticEchoControlforMobilesMode() {
        return webRtcSettings.getOrDefault("aecm", 3);
    }

    @Implementation
    protected boolean WebRTCgetAcousticEchoControlforMobilesComfortNoise() {
        return webRtcSettings.getOrDefault("aecmCng", 0) == 1;
    }

    // ======== the engine

    private void bind() {
        synchronized (LOCK) {
            tp = realObject;
        }
    }

    private static void post(Runnable task) {
        postDelayed(task, 0);
    }

    private static void postDelayed(Runnable task, long ms) {
        synchronized (LOCK) {
            if (engine == null) {
                engine = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "tp-engine");
                    t.setDaemon(true);
                    return t;
                });
            }
            engine.schedule(() -> {
                List<Runnable> out = new ArrayList<Runnable>();
                synchronized (LOCK) {
                    emitted = out;
                    try {
                        task.run();
                    } finally {
                        emitted = null;
                    }
                }
                for (Runnable r : out) {
                    try {
                        r.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }, ms, TimeUnit.MILLISECONDS);
        }
    }

    /** Calls the TPJniManager Java method of that name (the engine's callback), once the state is released. */
    private static void callback(String name, Object... args) {
        Object manager = tp;
        if (manager != null) {
            emit(() -> invoke(manager, name, args));
        }
    }

    private static void emit(Runnable r) {
        if (emitted != null) {
            emitted.add(r);
        } else {
            r.run();
        }
    }

    private static Object invoke(Object target, String name, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        throw new IllegalStateException("no callback " + name + "/" + args.length);
    }

    private static Leg get(int id) {
        synchronized (LOCK) {
            return legs.get(id);
        }
    }

    private static Leg newLeg() {
        Leg leg = new Leg(++nextId);
        legs.put(leg.id, leg);
        return leg;
    }

    /** The leg with that id, if it is in the given state (any state but ended when null). */
    private static Leg leg(int id, String state) {
        Leg leg = legs.get(id);
        return leg == null || "ended".equals(leg.state) || state != null && !state.equals(leg.state) ? null : leg;
    }

    private static void register(String xml) {
        String[] account = credentials(xml);
        if (registrationFailure != 0) {
            callback("onConnectionFailed", registrationFailure);
        } else if (xml == null || account != null && account[2].isEmpty() || !networkUp) {
            callback("onConnectionFailed", SIP_ERR_NO_HOST);
        } else if (account == null) {
            callback("onConnectionFailed", SIP_ERR_NULL_CREDENTIALS);
        } else {
            registeredUser = account[0];
            callback("onConnected");
            callback("onRegisterExpiresUpdated", REGISTER_EXPIRES);
            if (securityLevels != null) {
                callback("onSecurityClassificationChanged", securityXml());
            }
            for (String[] waiting : pushCallsWaiting) {
                pushCall(waiting[0], waiting[1], Boolean.parseBoolean(waiting[2]), waiting[3]);
            }
            pushCallsWaiting.clear();
        }
    }

    /** {user, password, host} of the SIP account in the device config, or null without user or password. */
    private static String[] credentials(String xml) {
        if (xml == null) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            XPath x = XPathFactory.newInstance().newXPath();
            String user = x.evaluate("/config/protocols/sip/credentials/username", doc).trim();
            String password = x.evaluate("/config/protocols/sip/credentials/password", doc).trim();
            String host = x.evaluate("/config/protocols/sip/proxy/@address", doc).trim();
            if (host.isEmpty()) {
                host = x.evaluate("/config/protocols/sip/registrar/@uri", doc).trim();
            }
            if (host.isEmpty()) {
                host = x.evaluate("/config/protocols/sip/domain", doc).trim();
            }
            return user.isEmpty() || password.isEmpty() ? null : new String[] {user, password, host};
        } catch (Exception e) {
            return null;
        }
    }

    private static void pushCall(String caller, String name, boolean video, String pushCallId) {
        Leg leg = newLeg();
        leg.uri = caller;
        leg.video = video;
        leg.state = "incoming";
        leg.pushCallId = pushCallId;
        post(() -> ring(leg, name));
    }

    private static void ring(Leg leg, String displayName) {
        String user = user(leg.uri);
        String address = leg.uri.replaceFirst("(?i)^sips?:", "");
        String header = (displayName == null || displayName.isEmpty() ? "" : "\"" + displayName + "\" ")
                + "<" + leg.uri + ">";
        callback("onIncomingCall", leg.id, header, displayName == null ? "" : displayName, address, user, leg.video);
        callback("startRing");
    }

    private static boolean startOutgoing(int callId, String uri, boolean video) {
        synchronized (LOCK) {
            Leg leg = legs.get(callId);
            if (leg == null || !"idle".equals(leg.state) || registeredUser == null || user(uri) == null) {
                return false;
            }
            leg.uri = uri;
            leg.video = video;
            leg.state = "calling";
            boolean echo = echoNext;
            echoNext = false;
            post(() -> {
                callback("startRingBack");
                if (!reachable(uri)) {
                    reject(callId);
                } else if (echo) {
                    answer(callId);
                }
            });
            if (!echo && autoAnswerMs >= 0) {
                postDelayed(() -> answer(callId), autoAnswerMs);
            }
            return true;
        }
    }

    private static boolean accept(int callId, boolean video) {
        synchronized (LOCK) {
            Leg leg = legs.get(callId);
            if (leg == null || !"incoming".equals(leg.state)) {
                return false;
            }
            leg.state = "active";
            leg.video = video && leg.video;
            post(() -> {
                callback("stopRing");
                callback("onIncomingCallAcceptedSuccess", callId);
                startVideo(leg);
            });
            return true;
        }
    }

    private static boolean setHeld(int callId, boolean held) {
        synchronized (LOCK) {
            Leg leg = legs.get(callId);
            if (leg == null || !leg.established()) {
                return false;
            }
            leg.held = held;
            post(() -> callback("onCallUpdated", callId));
            return true;
        }
    }

    /** Ends the leg (also one that moved into a conference); the ring tone stops when it was ringing. */
    private static void end(Leg leg) {
        if (leg == null) {
            return;
        }
        boolean ringing = "calling".equals(leg.state) || "incoming".equals(leg.state);
        leg.state = "ended";
        if (ringing) {
            callback("stopRing");
        }
        callback("onCallTerminated", leg.id);
    }

    private static Leg startConference(int conferenceId, int callId) {
        Leg conf = leg(conferenceId, "idle");
        Leg current = leg(callId, "active");
        if (conf == null || current == null) {
            callback("onConferenceCreateFailed", conferenceId);
            return null;
        }
        conf.state = "active";
        conf.conference = true;
        conf.uri = conferenceBridge != null ? conferenceBridge : "conference:" + conferenceId;
        conf.video = current.video;
        callback("onConferenceCreateSuccess", conferenceId);
        conf.participants.add(user(current.uri));
        callback("onConferenceParticipantAddSuccess", conferenceId, callId, user(current.uri));
        return conf;
    }

    private static Leg conference(int conferenceId) {
        Leg conf = leg(conferenceId, "active");
        return conf != null && conf.conference ? conf : null;
    }

    /** New participants called by URI; each callIds[i] stands for uris[i] until it has joined or failed. */
    private static void dialParticipants(Leg conf, String[] uris, int[] callIds) {
        for (int i = 0; i < callIds.length; i++) {
            String uri = uris != null && i < uris.length ? uris[i] : null;
            String user = user(uri);
            if (conf != null && reachable(uri)) {
                conf.participants.add(user);
                callback("onConferenceParticipantAddSuccess", conf.id, callIds[i], user);
            } else {
                callback("onConferenceParticipantAddFailed", conf == null ? 0 : conf.id, callIds[i],
                        user == null ? "" : user);
            }
        }
    }

    /** Calls of the engine joining the conference: each leaves as a call of its own. */
    private static void moveParticipants(Leg conf, int[] callIds) {
        for (int id : callIds) {
            Leg leg = leg(id, "active");
            String user = leg == null ? "" : user(leg.uri);
            if (conf != null && leg != null && leg != conf) {
                conf.participants.add(user);
                callback("onConferenceParticipantAddSuccess", conf.id, id, user);
                leg.state = "ended";
                callback("onCallTerminated", id);
            } else {
                callback("onConferenceParticipantAddFailed", conf == null ? 0 : conf.id, id, user);
            }
        }
    }

    /** The media of a video call start: the engine takes the app's surfaces and reports the frame shapes. */
    private static void startVideo(Leg leg) {
        if (leg.video) {
            callback("getLocalSurface");
            callback("getRemoteSurface");
            callback("setLocalRatio", VIDEO_RATIO);
            callback("setRemoteRatio", VIDEO_RATIO);
        }
    }

    private static void recording(int callId, String event) {
        post(() -> {
            if (leg(callId, "active") != null) {
                callback(event);
            }
        });
    }

    private static String securityXml() {
        StringBuilder xml = new StringBuilder("<SecurityClassEvent>");
        for (String level : securityLevels) {
            xml.append("<level>").append(level).append("</level>");
        }
        return xml.append("<overrideLevel>").append(securityOverride).append("</overrideLevel></SecurityClassEvent>")
                .toString();
    }

    /** The user part of a SIP URI (sip:user@host), or null if it is not one. */
    private static String user(String uri) {
        if (uri == null || !uri.matches("(?i)(sips?:)?[^@\\s:]+@[^@\\s]+")) {
            return null;
        }
        return uri.replaceFirst("(?i)^sips?:", "").substring(0, uri.replaceFirst("(?i)^sips?:", "").indexOf('@'));
    }

    private static boolean reachable(String uri) {
        String user = user(uri);
        return user != null && !unreachable.contains(user) && !unreachable.contains(uri);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
