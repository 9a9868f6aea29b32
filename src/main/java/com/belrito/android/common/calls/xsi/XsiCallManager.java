/*
 * Mirrors the calls that an Xsi server reports for the logged-in user and lets the user control
 * them from the phone. XsiManager pushes channel events into onEventReceived, and every handler
 * runs on the single-thread eventsPool. The handlers turn event payloads into XsiCall objects in
 * xsiCallsMap, keyed by call id, with at most one XsiConference under CONFERENCE_KEY. They also
 * keep currentCall and backgroundCall pointing at the foreground and second call. Public actions
 * such as hold, swap, transfer, merge, end and answer send XsiManager requests, and the results
 * come back through the same pool to update state, the call timer and the listeners. Cellular
 * phone-state changes start tracking by fetching calls and opening the event channel, and going
 * idle tears all state down again.
 */
package com.belrito.android.common.calls.xsi;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.TelephonyStateListener;
import com.belrito.android.common.listener.TriggerXsiCallControlUiListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.rest.Variant.TypeException;
import com.belrito.xsicore.IXsiEventCallback;
import com.belrito.xsicore.XsiManager;
import com.belrito.xsicore.XsiSettings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Registered with XsiManager in the constructor as its event-channel callback, so channel status
 * changes and server events arrive through the IXsiEventCallback methods below.
 */
public class XsiCallManager implements IXsiEventCallback {
    private static final String TAG = Log.getTagClient(XsiCallManager.class);

    /**
     * Prefixed to every log message from this class so its lines can be told apart under the
     * shared client tag.
     */
    private static final String SUB_TAG = "[xsi-call-manager] ";

    /**
     * Event names that onEventReceived compares case-insensitively; an event whose name matches
     * none of them is ignored.
     */
    private static final String XSI_CALL_ANSWERED_EVENT = "xsi:CallAnsweredEvent";
    private static final String XSI_CALL_ORIGINATED_EVENT = "xsi:CallOriginatedEvent";
    private static final String XSI_CALL_HELD_EVENT = "xsi:CallHeldEvent";
    private static final String XSI_CALL_RETRIEVED_EVENT = "xsi:CallRetrievedEvent";
    private static final String XSI_CALL_RELEASED_EVENT = "xsi:CallReleasedEvent";
    private static final String XSI_CALL_TRANSFERRED_EVENT = "xsi:CallTransferredEvent";
    private static final String XSI_CALL_RECEIVED_EVENT = "xsi:CallReceivedEvent";
    private static final String XSI_CALL_REDIRECTED_EVENT = "xsi:CallRedirectedEvent";
    private static final String XSI_CONFERENCE_STARTED_EVENT = "xsi:ConferenceStartedEvent";
    private static final String XSI_CONFERENCE_HELD_EVENT = "xsi:ConferenceHeldEvent";
    private static final String XSI_CONFERENCE_RETRIEVED_EVENT = "xsi:ConferenceRetrievedEvent";
    private static final String XSI_CONFERENCE_UPDATED_EVENT = "xsi:ConferenceUpdatedEvent";
    private static final String XSI_CONFERENCE_RELEASED_EVENT = "xsi:ConferenceReleasedEvent";

    private static final String ENDPOINT_ANYWHERE = "xsi:BroadWorksAnywhereEndpoint";

    private static final String ENDPOINT_MOBILITY = "xsi:BroadWorksMobilityEndpoint";

    /**
     * Both the subscription event and its resync variant go to handleSubscriptionEvent, which
     * rebuilds the whole call picture from the payload.
     */
    private static final String XSI_CALL_SUBSCRIPTION_EVENT = "xsi:CallSubscriptionEvent";

    private static final String XSI_CALL_SUBSCRIPTION_RESYNC_EVENT = "xsi:CallSubscriptionResyncEvent";

    /**
     * Map key for the single tracked conference, stored next to the per-call entries. endCall and
     * onCallEnded also use it as the conference's "call id".
     */
    private static final String CONFERENCE_KEY = "XSI_CONFERENCE";

    /**
     * Call id to call; emptiness of this map is what onCallEnded and handleSubscriptionEvent use
     * to decide that tracking should be fully released.
     */
    private ConcurrentHashMap<String, XsiCall> xsiCallsMap = new ConcurrentHashMap<String, XsiCall>();

    /**
     * One core and one maximum thread with an unbounded queue, so event handling and request
     * callbacks run strictly one at a time in the order they were queued; most mutation of the
     * call fields happens on this worker.
     */
    private ThreadPoolExecutor eventsPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    /**
     * Error codes read from "ErrorInfo/errorCode" in failed responses; handleErrorCode maps each
     * of these constants to its own string resource, and onEndCallFinished treats CALL_NOT_FOUND
     * and NO_CONFERENCE_PRESENT as already ended.
     */
    private static final int ALREADY_AT_MAX_PARTICIPANTS = 110649;
    private static final int BLOCKED_BY_SESION_ADMIN = 100026;
    private static final int BLOCKED_BY_ZONE_CALLING_RESTRICTIONS = 100022;
    private static final int EMERGENCY_CALL_PRESENT = 110581;
    private static final int NO_CONFERENCE_PRESENT = 110640;
    private static final int CALL_NOT_FOUND = 101002;
    private static final int NO_CALL_PRESENT = 101002;
    private static final int CALL_ALREADY_IN_CONFERENCE = 110648;

    public static final String CALL_INFO_EXTRA = "call_info_extra";

    /**
     * Kept so clearXsiCallLogic can remove the very instance the constructor registered with the
     * phone call state handler.
     */
    private XsiPhoneStateListener xsiPhoneStateListener;

    /**
     * Foreground call, possibly an XsiConference. When it is null, most public actions just
     * release all tracking instead of sending a request.
     */
    private XsiCall currentCall;

    /**
     * Second tracked call; only two calls are juggled, and setInitialCurrentAndBackgroundCall logs
     * any further call as lost.
     */
    private XsiCall backgroundCall;

    private XsiManager xsiManager;

    /**
     * Serialises onCallEnded, which can be reached both from queued events and from request
     * callbacks.
     */
    private ReentrantLock endCallLock = new ReentrantLock();

    /**
     * One-shot listener: onActiveXsiCall notifies it and then drops it, so it fires at most once
     * per registration.
     */
    private TriggerXsiCallControlUiListener triggerUiListener;

    private XsiCallEventsListener uiListener;

    /**
     * Read and written only inside synchronized methods, so a listener swap cannot happen halfway
     * through a spinner or end notification.
     */
    private CommunicationEventsListener communicationEventsListener;

    /**
     * Ticks once per second and reports the formatted elapsed time through callClockListener; null
     * whenever the timer is not running.
     */
    private CallTimerTask callTimerTask;

    /**
     * Set to null by cancelCallTimer and recreated lazily by initCallTimer, because a cancelled
     * java.util.Timer cannot schedule new tasks.
     */
    private Timer callTimer = new Timer();

    private ClientCommonApplication app;

    /**
     * Bridges the timer task to the UI; ticks are dropped while no uiListener is attached.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {
        @Override
        public void onTimeChanged(String clockTime) {
            if (uiListener != null) {
                uiListener.onTimeChanged(clockTime);
            }
        }
    };

    /**
     * If building settings or the manager throws, the error is only logged and xsiManager stays
     * null; that is why every request method first checks xsiManager. The phone-state listener is
     * registered either way.
     */
    public XsiCallManager() {
        app = ClientCommonApplication.getInstance();
        try {
            XsiSettings settings = createXsiSettings();
            xsiManager = new XsiManager(settings);
            xsiManager.registerEventChannelCallback(this);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        xsiPhoneStateListener = new XsiPhoneStateListener();
        app.getPhoneCallStateHandler().addListener(xsiPhoneStateListener);
    }

    /**
     * Starts the shared timer the first time with no delay and a 1000 ms period; later calls only
     * adjust the count. Example: answerTime 90,000 ms before now gives (90,000)/1000 = 90, so the
     * clock jumps to 90 seconds. An answerTime of 0, a negative one or Long.MAX_VALUE leaves the
     * count as it is.
     */
    private void initCallTimer(long answerTime) {
        if (callTimer == null) {
            callTimer = new Timer();
        }
        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            callTimer.schedule(callTimerTask, 0, 1000);
        }
        Date now = new Date();
        if (answerTime > 0 && answerTime < Long.MAX_VALUE) {
            int newCount = (int) (now.getTime() - answerTime) / 1000;
            callTimerTask.resetCurrentCount(newCount);
        }
    }

    /**
     * Cancels both timer and task and clears the references, so the next initCallTimer builds a
     * fresh pair and the clock restarts from zero unless an answer time resets it. Exceptions from
     * cancel are ignored.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception e) {
            }
        }
        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Chooses the Xsi server location by priority: a non-empty Xsi root from the UC configuration
     * (empty action and event paths are left unset), then the old root for the old login
     * procedure, then the server URL and actions path from shared preferences. Credentials, user
     * agent, heartbeat, SSL policy and request timeout are set the same way in every case.
     */
    public static XsiSettings createXsiSettings() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        XsiSettings settings = new XsiSettings();

        UCConfiguration ucConfiguration = app.getUCConfiguration();

        if (app.hasUCConfiguration() && !TextUtils.isEmpty(ucConfiguration.getXsiRoot())) {
            settings.setXsiDomain(ucConfiguration.getXsiRoot());
            String xsiActionsPath = ucConfiguration.getXsiActionsPath();
            if (!TextUtils.isEmpty(xsiActionsPath)) {
                settings.setXsiActionsPath(xsiActionsPath);
            }
            String xsiEventsPath = ucConfiguration.getXsiEventsPath();
            if (!TextUtils.isEmpty(xsiEventsPath)) {
                settings.setXsiEventsPath(xsiEventsPath);
            }
        } else if (app.isOldLoginProcedure()) {
            // Under the old login procedure without a UC configuration, no domain is set at all.
            if (app.hasUCConfiguration()) {
                settings.setXsiDomain(ucConfiguration.getOldXsiRoot());
            }
        } else {
            settings.setXsiDomain(UCSharedPreference.getServerUrl());
            settings.setXsiActionsPath(UCSharedPreference.getXsiActionsPath());
        }

        settings.setUserName(UCSharedPreference.getLastLoggedInUser());
        settings.setPassword(app.getLastLoggedInPassword());
        settings.setUserAgent(app.getUCConfiguration().getSipUserAgent());
        settings.setHeartbeatTimeout(app.getUCConfiguration().getXsiChannelHeartbeat());
        // Follows the build-time flag, so certificate checking depends on how the app was built
        // rather than on runtime settings.
        settings.setIgnoreSslErrors(UCBuildTimeProperties.ARE_ALL_HTTP_CERTIFICATES_ALLOWED);
        settings.setRequestTimeout(30000);
        return settings;
    }

    public void setUIListener(XsiCallEventsListener uiListener) {
        this.uiListener = uiListener;
    }

    public void removeUIListener() {
        this.uiListener = null;
    }

    public void setTriggerUIListener(TriggerXsiCallControlUiListener uiListener) {
        this.triggerUiListener = uiListener;
    }

    public void removeTriggerUIListener() {
        this.triggerUiListener = null;
    }

    public synchronized void setCommunicationEventsListener(
            CommunicationEventsListener communicationEventsListener) {
        this.communicationEventsListener = communicationEventsListener;
    }

    /**
     * Clears only when the caller passes the same instance that is registered, so an older owner
     * cannot remove a listener set after it.
     */
    public synchronized void removeCommunicationEventsListener(CommunicationEventsListener listener) {
        if (communicationEventsListener == listener) {
            communicationEventsListener = null;
        }
    }

    /**
     * The three channel status callbacks only log; channel state is checked instead through
     * xsiManager.getEventChannelStatus where it matters.
     */
    @Override
    public void onEventChannelOpened() {
        Log.d(TAG, SUB_TAG + "onEventChannelOpened class:" + toString() + " hash: " + hashCode());
    }

    @Override
    public void onEventChannelClosed() {
        Log.d(TAG, SUB_TAG + "onEventChannelClosed");
    }

    @Override
    public void onEventChannelOpenFailed() {
        Log.d(TAG, SUB_TAG + "onEventChannelOpenFailed");
    }

    public XsiCall getCurrentCall() {
        return currentCall;
    }

    public XsiCall getBackgroundCall() {
        return backgroundCall;
    }

    /**
     * Hands the event to eventsPool so parsing and state changes run on one worker in arrival
     * order. Whatever the event is, tracking is released first when no cellular call is in
     * progress, since these calls are only followed alongside one.
     */
    @Override
    public void onEventReceived(final String eventName, final Variant eventData) {
        eventsPool.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, SUB_TAG + "onEventReceived " + eventName + " " + eventData);
                if (!app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
                    Log.d(TAG, SUB_TAG + "close CCView - no CS calls ");
                    releaseXsiCallLogic();
                } else {
                    try {
                        if (XSI_CALL_HELD_EVENT.equalsIgnoreCase(eventName)
                                || XSI_CALL_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                            // Only the state of an already tracked call is updated; held or
                            // retrieved events for unknown call ids are ignored.
                            String callId = eventData.getSubValue("call/callId").getString();
                            String state = eventData.getSubValue("call/state").getString();
                            Log.d(TAG, SUB_TAG + "state " + state);
                            XsiCall call = xsiCallsMap.get(callId);
                            if (call != null) {
                                call.setState(state);
                                if (uiListener != null) {
                                    uiListener.onHoldStateChanged(call);
                                }
                            }
                        } else if (XSI_CALL_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                            String callId = eventData.getSubValue("call/callId").getString();
                            onCallEnded(callId);
                        } else if (XSI_CALL_REDIRECTED_EVENT.equalsIgnoreCase(eventName)) {
                            // A redirect can carry several calls; each listed call id is ended
                            // locally through onCallEnded.
                            Variant callsVariant = eventData.getSubValue("calls/call*", 4);
                            if (callsVariant == null) {
                                return;
                            }
                            List<Variant> xsiCallVariants = callsVariant.getList();
                            for (Variant variant : xsiCallVariants) {
                                String callId = variant.getSubValue("callId").getString();
                                onCallEnded(callId);
                            }
                        } else if (XSI_CALL_ORIGINATED_EVENT.equalsIgnoreCase(eventName)) {
                            // A new outgoing call from a matching endpoint becomes current; see
                            // handleOriginatedCall.
                            Variant callVariant = eventData.getSubValue("call");
                            handleOriginatedCall(callVariant);
                        } else if (XSI_CALL_ANSWERED_EVENT.equalsIgnoreCase(eventName)) {
                            Variant callVariant = eventData.getSubValue("call");
                            // updateCall rebuilds the call and replaces its map entry, or returns
                            // null when the event's endpoint does not match, in which case the
                            // event is ignored.
                            XsiCall answeredCall = updateCall(callVariant);
                            if (answeredCall != null) {
                                // The event's answer time is used when present, otherwise the
                                // local clock, so the call timer has a start point either way.
                                Variant answerTimeVariant = eventData.getSubValue("call/answerTime");
                                if (answerTimeVariant == null) {
                                    answeredCall.setAnswerTime(System.currentTimeMillis());
                                } else {
                                    answeredCall.setAnswerTime(answerTimeVariant.getInt());
                                }
                                // The answered call becomes current; the previous current call
                                // moves to the background unless equals reports it is the same
                                // call, in which case nothing moves.
                                if (currentCall == null) {
                                    currentCall = answeredCall;
                                } else if (!currentCall.equals(answeredCall)) {
                                    backgroundCall = currentCall;
                                    currentCall = answeredCall;
                                }
                                updateCallsOnUi();
                            }
                        } else if (XSI_CALL_TRANSFERRED_EVENT.equalsIgnoreCase(eventName)) {
                            // Same refresh as for an answered call, but current and background are
                            // left as they are.
                            Variant callVariant = eventData.getSubValue("call");
                            XsiCall answeredCall = updateCall(callVariant);
                            if (answeredCall != null) {
                                Variant answerTimeVariant = eventData.getSubValue("call/answerTime");
                                if (answerTimeVariant == null) {
                                    answeredCall.setAnswerTime(System.currentTimeMillis());
                                } else {
                                    answeredCall.setAnswerTime(answerTimeVariant.getInt());
                                }
                                updateCallsOnUi();
                            }
                        } else if (XSI_CALL_RECEIVED_EVENT.equalsIgnoreCase(eventName)) {
                            // Incoming calls are only handled while the current call has call
                            // control. When a background call already exists, the new one would be
                            // a third call, so it is declined at once.
                            if (isCallControlEnabled()) {
                                Variant callVariant = eventData.getSubValue("call");
                                if (backgroundCall == null) {
                                    handleReceivedCall(callVariant);
                                } else {
                                    String callId = callVariant.getSubValue("callId").getString();
                                    declineIncomingCall(callId);
                                }
                            }

                        } else if (XSI_CALL_SUBSCRIPTION_EVENT.equalsIgnoreCase(eventName) ||
                                XSI_CALL_SUBSCRIPTION_RESYNC_EVENT.equalsIgnoreCase(eventName)) {

                            handleSubscriptionEvent(eventData);

                        } else if (XSI_CONFERENCE_STARTED_EVENT.equalsIgnoreCase(eventName)) {
                            // Conference held and retrieved events pass code 0 so the handlers
                            // apply the state change as if a request had succeeded.
                            onConferneceStarted(eventData);
                        } else if (XSI_CONFERENCE_HELD_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceHeld(0);
                        } else if (XSI_CONFERENCE_RETRIEVED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceResumed(0);
                        } else if (XSI_CONFERENCE_UPDATED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferenceUpdated(eventData);
                        } else if (XSI_CONFERENCE_RELEASED_EVENT.equalsIgnoreCase(eventName)) {
                            onConferneceReleased();
                        }
                    } catch (TypeException e) {
                        Log.e(TAG, "onEventReceived exception", e);
                    }
                }
            }
        });
    }

    /**
     * Resets the clock to the current call's answer time, then pushes both calls to the UI.
     */
    private void updateCallsOnUi() {
        if (currentCall != null) {
            initCallTimer(currentCall.getAnswerTime());
        }
        onCallsUpdated();
    }

    /**
     * Hides the blocking spinner before notifying, so every completed or failed action that ends
     * here also clears the spinner shown when the action started.
     */
    private void onCallsUpdated() {
        hideBlockingSpinner();
        if (uiListener != null) {
            uiListener.onCallsUpdated(currentCall, backgroundCall);
        }
    }

    /**
     * Only a call that is not yet in the map is taken. The previous current call becomes
     * background, replacing whatever background call was there before.
     */
    private void handleOriginatedCall(Variant eventData) throws TypeException {
        Endpoint endpoint = getEndpoint(eventData);
        if (endpoint.endpointMatch) {
            String callId = eventData.getSubValue("callId").getString();
            XsiCall existingCall = xsiCallsMap.get(callId);
            if (existingCall == null) {
                XsiCall call = extractCallDetails(eventData, endpoint.endPointNumber, callId);
                backgroundCall = currentCall;
                currentCall = call;
                updateCallsOnUi();
            }
        }
    }

    /**
     * Returns null for events whose endpoint does not belong to this user. Otherwise it returns
     * the rebuilt call, which extractCallDetails has already stored and swapped into current or
     * background.
     */
    private XsiCall updateCall(Variant eventData) throws TypeException {
        Endpoint endpoint = getEndpoint(eventData);
        if (!endpoint.endpointMatch) {
            return null;
        }
        String callId = eventData.getSubValue("callId").getString();
        XsiCall call = extractCallDetails(eventData, endpoint.endPointNumber, callId);
        return call;
    }

    /**
     * True as soon as any tracked call has call control; getEndpoint then skips endpoint matching
     * entirely.
     */
    private boolean isEndpointOnMobile() {
        Collection<XsiCall> calls = xsiCallsMap.values();
        for (XsiCall call : calls) {
            if (call.hasCallControl()) {
                return true;
            }
        }
        return false;
    }

    /**
     * An incoming call is only stored and announced through the call intent helper with its id,
     * name and address. It does not become current until acceptWaitingCall succeeds.
     */
    private void handleReceivedCall(Variant eventData) throws TypeException {
        Endpoint endpoint = getEndpoint(eventData);
        if (endpoint.endpointMatch) {
            String callId = eventData.getSubValue("callId").getString();
            XsiCall existingCall = xsiCallsMap.get(callId);
            if (existingCall == null) {
                XsiCall call = extractCallDetails(eventData, endpoint.endPointNumber, callId);
                app.getCallIntentHelper().sendXsiCallIntent(call.getCallId(), call.getName(),
                        call.getAddress());
            }
        }
    }

    /**
     * When a tracked call already has call control, every event counts as matching and
     * endPointNumber stays null, which makes extractCallDetails grant call control to the new
     * call.
     */
    private Endpoint getEndpoint(Variant eventData) throws TypeException {
        Endpoint endpoint = new Endpoint();
        if (isEndpointOnMobile()) {
            endpoint.endpointMatch = true;
        } else {
            endpoint = getEndpointInfo(eventData);
        }
        return endpoint;
    }

    /**
     * Decides whether an event's endpoint is the user's own. In SCA deployments the
     * "endpoint/addressofRecord" value must equal the stored incoming or outgoing line port
     * exactly. Otherwise "endpoint/address" is compared with the own number by libphonenumber,
     * where EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH all count. A missing address gives the
     * default no-match result.
     */
    private Endpoint getEndpointInfo(Variant eventData) throws TypeException {
        Endpoint endpoint = new Endpoint();
        if (app.getUCConfiguration().isExtendedCallcontrolDeploymentSCA()) {
            Variant address = eventData.getSubValue("endpoint/addressofRecord");
            if (address != null) {
                String linePort = address.getString();
                String incomingLine = UCSharedPreference.getScaIncomingLinePort();
                String outgoingLine = UCSharedPreference.getScaOutgoingLinePort();
                if (incomingLine.equals(linePort) || outgoingLine.equals(linePort)) {
                    endpoint.endPointNumber = linePort;
                    endpoint.endpointMatch = true;
                }
            }

        } else {
            Variant address = eventData.getSubValue("endpoint/address");
            if (address != null) {
                String endPointNumber = address.getString();
                // In this branch the endpoint number is recorded even when the match below fails;
                // callers only use it when endpointMatch is true.
                endpoint.endPointNumber = endPointNumber;
                String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();
                MatchType endpointMatchType = PhoneNumberUtil.getInstance().isNumberMatch(ownNumber,
                        endPointNumber);
                boolean matched = true;
                if (MatchType.NO_MATCH.equals(endpointMatchType)
                        || MatchType.NOT_A_NUMBER.equals(endpointMatchType)) {
                    matched = false;
                }
                endpoint.endpointMatch = matched;
            }
        }
        return endpoint;
    }

    /**
     * Rebuilds state from a full snapshot in two passes. First, a conference on a matching
     * endpoint is stored with id-only placeholder participants, and call control comes from its
     * endpoint type. Then each listed call is stored or held back; see the comments below. Finally
     * tracking is released if nothing is left, or current and background are chosen and the
     * trigger listener is told.
     */
    private void handleSubscriptionEvent(Variant eventData) throws TypeException {
        Variant conferenceVariant = eventData.getSubValue("conference");
        boolean hasCallControlEndpoint = false;
        XsiConference conference = null;
        if (conferenceVariant != null) {
            Endpoint endpoint = getEndpointInfo(conferenceVariant);
            if (endpoint.endpointMatch) {
                Variant conferneceEndpointVariant = conferenceVariant.getSubValue("endpoint");
                Variant conferenceTypeVariant = conferneceEndpointVariant.getSubValue("@args/type");
                String type = conferenceTypeVariant.getString();
                if (ENDPOINT_MOBILITY.equals(type)) {
                    // An endpoint type matching neither constant leaves hasCallControlEndpoint
                    // false, so participants and pending calls get no call control from the
                    // conference.
                    hasCallControlEndpoint = CallSettings.getInstance().hasMobilityCallControl();
                } else if (ENDPOINT_ANYWHERE.equals(type)) {
                    hasCallControlEndpoint = CallSettings.getInstance().hasAnywhereCallControl(
                            endpoint.endPointNumber);
                }
                Variant participantsVariant = conferenceVariant.getSubValue(
                        "conferenceParticipantList/conferenceParticipant*",
                        4);
                if (participantsVariant != null) {
                    conference = new XsiConference();
                    xsiCallsMap.put(CONFERENCE_KEY, conference);
                    List<Variant> participants = participantsVariant.getList();
                    for (Variant participant : participants) {
                        String participantId = participant.getSubValue("callId").getString();
                        XsiCall participantCall = new XsiCall(participantId);
                        participantCall.setCallControl(hasCallControlEndpoint);
                        conference.addParticipant(participantCall);
                    }
                }
            }
        }

        // A snapshot with no call list releases everything, even when a conference was just stored
        // above.
        Variant callsVariant = eventData.getSubValue("calls/call*",
                4);
        if (callsVariant == null) {
            releaseXsiCallLogic();
        } else {
            List<Variant> xsiCallVariants = callsVariant.getList();
            List<XsiCall> pendingCalls = new ArrayList<XsiCall>();
            for (Variant callVariant : xsiCallVariants) {
                String callId = callVariant.getSubValue("callId").getString();
                Variant endpointVariant = callVariant.getSubValue("endpoint");
                // Calls without an endpoint element are built without being stored. Conference
                // participants are stored at once with the conference's call-control flag, and the
                // rest wait in pendingCalls.
                if (endpointVariant == null) {
                    XsiCall call = extractCallDetails(callVariant, callId);
                    if (conference != null && conference.hasParticipant(call)) {
                        call.setCallControl(hasCallControlEndpoint);
                        conference.updateParticipant(call);
                        // The conference keeps the earliest answer time of its participants.
                        // Example: conference at 1000 and this participant at 800 gives 800.
                        long currentCallTime = conference.getAnswerTime();
                        long backgroundCallTime = call.getAnswerTime();
                        if (currentCallTime > backgroundCallTime) {
                            currentCallTime = backgroundCallTime;
                        }
                        conference.setAnswerTime(currentCallTime);
                        xsiCallsMap.put(callId, call);
                    } else {
                        pendingCalls.add(call);
                    }
                } else {
                    // A call with its own endpoint is stored only when the endpoint matches, and a
                    // call-control grant on it also lets the pending calls below be kept.
                    Endpoint endpoint = getEndpointInfo(callVariant);
                    if (endpoint.endpointMatch) {
                        XsiCall call = extractCallDetails(callVariant, endpoint.endPointNumber,
                                callId);
                        if (call.hasCallControl()) {
                            hasCallControlEndpoint = true;
                        }
                    }
                }
            }
            // calls without an endpoint are kept only when another call has call control
            if (hasCallControlEndpoint) {
                for (XsiCall call : pendingCalls) {
                    call.setCallControl(true);
                    xsiCallsMap.put(call.getCallId(), call);
                }
            }
            // An empty map here means no call in the snapshot belonged to this user's endpoints.
            if (xsiCallsMap.isEmpty()) {
                releaseXsiCallLogic();
            } else {
                setInitialCurrentAndBackgroundCall(conference);
                onActiveXsiCall();
            }
        }
    }

    /**
     * Picks foreground and background from the map, starting from the existing field values;
     * ConcurrentHashMap iteration order is unspecified, so ties depend on hash order. With a
     * conference, it becomes current, and any call that is neither a participant nor a conference
     * takes the foreground, pushing the conference to the background (the last such call wins).
     */
    private void setInitialCurrentAndBackgroundCall(XsiConference conference) {
        boolean hasConference = (conference != null);
        if (hasConference) {
            currentCall = conference;
        }
        Collection<XsiCall> activeCalls = xsiCallsMap.values();
        for (XsiCall call : activeCalls) {
            if (call.equals(currentCall) || call.equals(backgroundCall)) {
                continue;
            }
            if (hasConference) {
                if (!conference.hasParticipant(call) && !call.isConference()) {
                    currentCall = call;
                    backgroundCall = conference;
                }
            } else if (currentCall == null) {
                currentCall = call;
                continue;
            } else if (backgroundCall != null) {
                Log.d(TAG, SUB_TAG + "already have two calls - call is lost ");
            } else if (currentCall.isHeld()) {
                backgroundCall = currentCall;
                currentCall = call;
                continue;
            } else if (currentCall.getAnswerTime() > call.getAnswerTime()) {
                backgroundCall = call;
            } else {
                backgroundCall = currentCall;
                currentCall = call;
            }
        }
        // The clock is not started for a call that is still alerting, so ringing time is not shown
        // as talk time.
        if (!currentCall.isAlerting()) {
            initCallTimer(currentCall.getAnswerTime());
        }
    }

    /**
     * A null endpoint number (the shortcut match from getEndpoint) grants call control outright.
     * Otherwise the endpoint type decides, and other types leave the call's default. The call
     * replaces any map entry with the same id.
     */
    private XsiCall extractCallDetails(Variant eventData, String endPointNumber, String callId)
            throws TypeException {
        XsiCall call = extractCallDetails(eventData, callId);

        if (endPointNumber == null) {
            call.setCallControl(true);
        } else {
            Variant endpointVariant = eventData.getSubValue("endpoint");
            Variant typeVariant = endpointVariant.getSubValue("@args/type");
            String type = typeVariant.getString();
            if (ENDPOINT_MOBILITY.equals(type)) {
                call.setCallControl(CallSettings.getInstance().hasMobilityCallControl());
            } else if (ENDPOINT_ANYWHERE.equals(type)) {
                call.setCallControl(CallSettings.getInstance().hasAnywhereCallControl(
                        endPointNumber));
            }
        }
        xsiCallsMap.put(callId, call);

        // Repoints current or background at the new object when equals reports it is the same
        // call, so later reads see the refreshed state; only one of the two is checked.
        if (currentCall != null && currentCall.equals(call)) {
            currentCall = call;
        } else if (backgroundCall != null && backgroundCall.equals(call)) {
            backgroundCall = call;
        }

        return call;
    }

    /**
     * Missing name or address becomes an empty string so UI code never receives null there.
     * "state" is read unconditionally, and the answer time is set only when the payload carries
     * it.
     */
    private XsiCall extractCallDetails(Variant eventData, String callId) throws TypeException {
        XsiCall call = new XsiCall(callId);

        Variant nameVariant = eventData.getSubValue("remoteParty/name");
        if (nameVariant == null) {
            call.setName("");
        } else {
            call.setName(nameVariant.getString());
        }
        Variant numberVariant = eventData.getSubValue("remoteParty/address");
        if (numberVariant == null) {
            call.setAddress("");
        } else {
            call.setAddress(numberVariant.getString());
        }

        String state = eventData.getSubValue("state").getString();
        call.setState(state);
        Variant answerTimeVariant = eventData.getSubValue("answerTime");
        if (answerTimeVariant != null) {
            call.setAnswerTime(answerTimeVariant.getInt());
        }
        return call;
    }

    /**
     * With no current call, the request is treated as stale and all tracking is released.
     */
    public void toggleHold() {
        Log.d(TAG, SUB_TAG + "toggleHold");
        if (currentCall == null) {
            releaseXsiCallLogic();
        } else if (currentCall.isConference()) {
            toggleConferenceHold();
        } else {
            toggleCallHold();
        }
    }

    /**
     * Picks unhold or hold from the local held flag. The result is applied on eventsPool, and
     * onConferenceResumed/onConferenceHeld notify the UI even on failure so it redraws the real
     * state.
     */
    private void toggleConferenceHold() {
        if (xsiManager != null) {
            if (currentCall.isHeld()) {
                xsiManager.unholdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onConferenceResumed(code);
                            }
                        });
                    }
                });
            } else {
                xsiManager.holdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onConferenceHeld(code);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Sends talk to resume or hold to park the current call. The local state and the UI
     * notification change only when the request returns code 0.
     */
    private void toggleCallHold() {
        if (xsiManager != null) {
            if (currentCall.isHeld()) {
                xsiManager.talk(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "resume onRequestFinished " + code + " " + data);
                                if (code == 0) {
                                    currentCall.resume();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "hold onRequestFinished " + code + " " + data);
                                if (code == 0) {
                                    currentCall.hold();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shows the dialing spinner, then branches. No current call releases tracking. A conference
     * goes through the add-participant flow. An active call with call control is held first, and
     * the dial happens in the hold callback. In every other case it dials straight away.
     */
    public void startNewCall(final String number) {
        Log.d(TAG, SUB_TAG + "startNewCall");
        if (xsiManager != null) {
            showBlockingSpinner(R.string.dialing);
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (currentCall.isConference()) {
                startAddParticipantCall(number);
            } else if (!currentCall.isHeld() && isCallControlEnabled()) {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                startNewCallHoldFinished(number, code, data);
                            }
                        });
                    }
                });
            } else {
                startNewCallAfterHold(number);
            }
        }
    }

    /**
     * Synchronized on the same monitor as the listener setters, so the spinner call cannot race
     * with a listener swap.
     */
    private synchronized void showBlockingSpinner(int id) {
        if (communicationEventsListener != null) {
            communicationEventsListener.showBlockingSpinner(id);
        }
    }

    private synchronized void hideBlockingSpinner() {
        if (communicationEventsListener != null) {
            communicationEventsListener.hideBlockingSpinner();
        }
    }

    /**
     * A conference that is already held lets the dial go ahead. Otherwise the conference is held
     * first, and startNewCallHoldFinished marks it held and dials.
     */
    public void startAddParticipantCall(final String number) {
        if (xsiManager != null) {
            showBlockingSpinner(R.string.conferencing);
            Log.d(TAG, SUB_TAG + "startAddParticipantCall");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (currentCall.isHeld()) {
                startNewCallAfterHold(number);
            } else {
                xsiManager.holdConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                startNewCallHoldFinished(number, code, data);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Only failures are handled here, with a toast and a UI refresh that hides the spinner. On
     * success the new call is expected to show up through a CallOriginatedEvent, which sets
     * current and background.
     */
    private void startNewCallAfterHold(String number) {
        Log.d(TAG, SUB_TAG + "startNewCallAfterHold");
        if (xsiManager != null) {
            xsiManager.newCall(number, null, null, null, null, null, null, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        int httpStatusCode, Map<String, String> httpHeadersMap) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "startNewCall onRequestFinished " + code + " "
                                    + data);
                            if (code != 0) {
                                BackgroundToast.show(app, app.getResources().getString(
                                        R.string.operation_failed));
                                updateCallsOnUi();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Needs two calls: without a background call it only refreshes the UI. If the current call is
     * already held, the background call is resumed directly. Otherwise the current call is held
     * first, and the resume runs only after that hold succeeds.
     */
    public void swap() {
        if (xsiManager != null) {
            showBlockingSpinner(R.string.swapping);
            Log.d(TAG, SUB_TAG + "swap");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (backgroundCall == null) {
                onCallsUpdated();
            } else if (currentCall.isHeld()) {
                swapResumeBackgroundCall();
            } else {
                xsiManager.hold(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "swap hold currentCall onRequestFinished "
                                        + code + " "
                                        + data);
                                if (code == 0) {
                                    currentCall.hold();
                                    if (uiListener != null) {
                                        uiListener.onHoldStateChanged(currentCall);
                                    }
                                    swapResumeBackgroundCall();
                                } else {
                                    BackgroundToast.show(app,
                                            app.getString(R.string.operation_failed));
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * When the background call is the conference, the current call is added to it instead of being
     * transferred. Otherwise a consult transfer joins the current and background calls, and
     * success releases all local tracking.
     */
    public void startTransferToBackgroundCall() {
        if (xsiManager != null) {
            showBlockingSpinner(R.string.transferring);
            Log.d(TAG, SUB_TAG + "startTransferToBackgroundCall");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (backgroundCall.isConference()) {
                addParticipant();
            } else {
                xsiManager.consultTransfer(currentCall.getCallId(), backgroundCall.getCallId(),
                        new IResultCallback() {
                            @Override
                            public void onRequestFinished(final int code, final Variant data,
                                    int httpStatusCode, Map<String, String> httpHeadersMap) {
                                eventsPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d(TAG, SUB_TAG + "attendedTransfer onRequestFinished "
                                                + code + " "
                                                + data);
                                        onTransferToBackgroundCallCompleted(code);
                                    }
                                });
                            }
                        });
            }
        }
    }

    /**
     * The call id is captured before the request so the callback ends the call that was
     * transferred, even if currentCall has changed by the time the response arrives.
     */
    public void startDirectTransfer(final String number) {
        Log.d(TAG, SUB_TAG + "startDirectTransfer");
        if (xsiManager != null) {
            showBlockingSpinner(R.string.transferring);
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else {
                final String transferedCallId = currentCall.getCallId();
                xsiManager.blindTransfer(transferedCallId, number, false, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "blindTransfer onRequestFinished " + code
                                        + " "
                                        + data);
                                onTransferCompleted(transferedCallId, code);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Asks the server to conference the two calls. On success a local conference is built at once
     * from both calls with the earlier answer time: current at 5000 and background at 3000 gives
     * 3000. It is stored under CONFERENCE_KEY and becomes the only foreground call.
     */
    public void merge() {
        if (xsiManager != null) {
            showBlockingSpinner(R.string.merging);
            Log.d(TAG, SUB_TAG + "merge");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (backgroundCall == null) {
                onCallsUpdated();
            } else {
                final String[] participants = {
                        currentCall.getCallId(), backgroundCall.getCallId()
                };
                xsiManager.startConference(participants, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "startConference onRequestFinished " + code
                                        + " "
                                        + data);
                                if (code == 0) {
                                    XsiConference conference = new XsiConference();
                                    conference.addParticipant(currentCall);
                                    conference.addParticipant(backgroundCall);
                                    long currentCallTime = currentCall.getAnswerTime();
                                    long backgroundCallTime = backgroundCall.getAnswerTime();
                                    if (currentCallTime > backgroundCallTime) {
                                        currentCallTime = backgroundCallTime;
                                    }
                                    conference.setAnswerTime(currentCallTime);
                                    xsiCallsMap.put(CONFERENCE_KEY,
                                            conference);
                                    backgroundCall = null;
                                    currentCall = conference;
                                    updateCallsOnUi();
                                } else {
                                    handleErrorCode(data);
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Adds the current call to the stored conference. On success the call joins the local
     * participant list and the previous background call, normally the conference, becomes current.
     * Failures go through handleErrorCode.
     */
    public void addParticipant() {
        if (xsiManager != null) {
            showBlockingSpinner(R.string.conferencing);
            Log.d(TAG, SUB_TAG + "addParticipant");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else {
                xsiManager.addParticipantToConference(currentCall.getCallId(), new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "addParticipant onRequestFinished " + code
                                        + " " + data);
                                if (code == 0) {
                                    ((XsiConference) xsiCallsMap
                                            .get(CONFERENCE_KEY))
                                            .addParticipant(currentCall);
                                    currentCall = backgroundCall;
                                    backgroundCall = null;
                                    updateCallsOnUi();
                                } else {
                                    handleErrorCode(data);
                                    onCallsUpdated();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * A conference is ended as a whole and reported with CONFERENCE_KEY as its id. A single call
     * is released by its id, captured before the request.
     */
    public void endCall() {
        if (xsiManager != null) {
            showBlockingSpinner(R.string.ending);
            Log.d(TAG, SUB_TAG + "endCall");
            if (currentCall == null) {
                releaseXsiCallLogic();
            } else if (currentCall.isConference()) {
                xsiManager.endConference(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onEndCallFinished(CONFERENCE_KEY, code,
                                        data);
                            }
                        });
                    }
                });
            } else {
                final String endedCallId = currentCall.getCallId();
                xsiManager.releaseCall(endedCallId, false, 0, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                onEndCallFinished(endedCallId, code, data);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * False when there is no current call.
     */
    public boolean isCallControlEnabled() {
        return (currentCall != null) ? currentCall.hasCallControl() : false;
    }

    public boolean hasCall() {
        return currentCall != null;
    }

    public boolean hasBackgroundCall() {
        return backgroundCall != null;
    }

    /**
     * Checks the map rather than currentCall, so it is also true while the conference sits in the
     * background.
     */
    public boolean hasConference() {
        return xsiCallsMap.get(CONFERENCE_KEY) != null;
    }

    /**
     * Queries the server only while a cellular call is in progress and no Xsi call is tracked yet.
     * A successful response is only used to decide whether to open the event channel; call state
     * is then built from the events, not from this response.
     */
    private void getCalls() {
        if (xsiManager != null) {
            if (app.getPhoneCallStateHandler().isPhoneCallInProgress() && !hasCall()) {
                Log.d(TAG, SUB_TAG + "getCalls  class:" + toString() + " hash: "
                        + hashCode());
                xsiManager.getCalls(new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode, Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "getCalls onRequestFinished " + data);
                                if (code == 0) {
                                    handleCalls(data);
                                }
                            }
                        });
                    }
                });
            } else {
                Log.d(TAG, SUB_TAG
                        + "getCalls return - no CS calls or already in xsi call class:"
                        + toString() + " hash: " + hashCode());
            }
        }
    }

    /**
     * Fires the trigger listener once and then drops it, so repeated snapshots do not reopen the
     * call control UI.
     */
    private void onActiveXsiCall() {
        Log.d(TAG, SUB_TAG + "onActiveXsiCall");
        if (triggerUiListener != null) {
            Log.d(TAG, SUB_TAG + "notifyUI");
            triggerUiListener.onExistingXsiCalls();
            triggerUiListener = null;
        }
    }

    /**
     * With a call already tracked, the trigger listener is told straight away, and unlike
     * onActiveXsiCall it is not cleared. Otherwise the server is asked for calls, but only when
     * the extended call control window is enabled.
     */
    public void initXsiCallLogic() {
        Log.d(TAG, SUB_TAG + "initXsiCallLogic");
        if (hasCall() && triggerUiListener != null) {
            triggerUiListener.onExistingXsiCalls();
        } else if (app.getUCConfiguration().isExtendedCallControlWindowEnabled()) {
            getCalls();
        }
    }

    /**
     * Forwards connectivity changes so XsiManager can handle its connection and event channel.
     */
    public void internetAvailable() {
        if (xsiManager != null) {
            xsiManager.networkAvailable();
        }
    }

    public void internetUnavailable() {
        if (xsiManager != null) {
            xsiManager.networkUnavailable();
        }
    }

    /**
     * Resumes the background call. On success the two fields trade places, so the just-held call
     * becomes background and the resumed one current.
     */
    private void swapResumeBackgroundCall() {
        if (xsiManager != null) {
            xsiManager.talk(backgroundCall.getCallId(), new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        int httpStatusCode, Map<String, String> httpHeadersMap) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, SUB_TAG + "swap resume backgroundCall onRequestFinished "
                                    + code + " "
                                    + data);
                            if (code == 0) {
                                backgroundCall.resume();
                                XsiCall swappedCall = currentCall;
                                currentCall = backgroundCall;
                                backgroundCall = swappedCall;
                                updateCallsOnUi();
                            } else {
                                BackgroundToast.show(app, app.getString(R.string.operation_failed));
                                onCallsUpdated();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs under endCallLock. The ended entry is removed first; for CONFERENCE_KEY the
     * participants' own entries go too. A conference participant is only taken out of the
     * conference. An ended current call promotes the background call, which is resumed if held. An
     * ended background call is cleared. Any other id, such as a waiting incoming call, is reported
     * as a terminated waiting call.
     */
    private void onCallEnded(final String endedCallId) {
        Log.d(TAG, SUB_TAG + "callEnded " + endedCallId);

        endCallLock.lock();

        XsiConference conferenceCall =
                (XsiConference) xsiCallsMap.get(CONFERENCE_KEY);
        XsiCall endedCall = xsiCallsMap.remove(endedCallId);
        if (conferenceCall != null && endedCallId
                .equals(CONFERENCE_KEY)) {
            List<XsiCall> participants = conferenceCall.getParticipants();
            for (XsiCall participant : participants) {
                xsiCallsMap.remove(participant.getCallId());
            }
        }
        if (conferenceCall != null && conferenceCall.hasParticipant(endedCall)) {
            Log.d(TAG, SUB_TAG + "callEnded confernece participant removed");
            conferenceCall.removeParticipant(endedCall);
        } else if (currentCall != null && endedCallId.equals(currentCall.getCallId())) {
            // Example: current A and background B, A ends, so B becomes current with no
            // background, and a held B with call control is resumed.
            currentCall = backgroundCall;
            backgroundCall = null;
            if (currentCall != null) {
                Log.d(TAG, SUB_TAG + "callEnded currentCall ended, backgroundCall set to current");
                unholdBackgroundCallOnCallEnd();
            }
        } else if (backgroundCall != null && endedCallId.equals(backgroundCall.getCallId())) {
            Log.d(TAG, SUB_TAG + "callEnded backgroundCall ended");
            backgroundCall = null;
        } else if (uiListener != null) {
            uiListener.onWaitingCallTerminated();
        }
        // Releases everything when nothing is left, otherwise refreshes clock and UI for the
        // remaining calls.
        if (xsiCallsMap.isEmpty()) {
            releaseXsiCallLogic();
        } else {
            updateCallsOnUi();
        }
        endCallLock.unlock();
    }

    /**
     * Clears calls and both fields, stops the clock and closes the event channel when its status
     * is non-zero, undoing the registerForEventPackage(2) in handleCalls. It then hides the
     * spinner and tells the communication listener. eventsPool and xsiManager are kept, so
     * initXsiCallLogic can start tracking again.
     */
    public void releaseXsiCallLogic() {
        Log.d(TAG, SUB_TAG + "releaseXsiCallLogic");
        xsiCallsMap.clear();
        currentCall = null;
        backgroundCall = null;
        cancelCallTimer();
        if (xsiManager != null && xsiManager.getEventChannelStatus() != 0) {
            Log.d(TAG, SUB_TAG + "close event channel");
            xsiManager.unregisterForEventPackage(2);
        }
        hideBlockingSpinner();
        onCallEnded();
    }

    private synchronized void onCallEnded() {
        if (communicationEventsListener != null) {
            Log.d(TAG, SUB_TAG + "onAllCallsEnded close UI ");
            communicationEventsListener.onCallEnded();
        }
    }

    /**
     * Removes the phone-state listener before releasing so later phone state changes no longer
     * restart tracking, then releases the XsiManager as well.
     */
    public void clearXsiCallLogic() {
        app.getPhoneCallStateHandler().removeListener(xsiPhoneStateListener);
        releaseXsiCallLogic();
        if (xsiManager != null) {
            xsiManager.release();
        }
    }

    /**
     * A successful blind transfer ends the transferred call locally; a failure keeps state and
     * only shows a toast.
     */
    private void onTransferCompleted(String transferedCallId, int code) {
        if (code == 0) {
            onCallEnded(transferedCallId);
        } else {
            BackgroundToast.show(app, app.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * Goes through toggleCallHold, which sends talk because the promoted call is held; skipped
     * when the call has no call control.
     */
    private void unholdBackgroundCallOnCallEnd() {
        if (isCallControlEnabled() && currentCall.isHeld()) {
            toggleCallHold();
        }
    }

    private void onTransferToBackgroundCallCompleted(int code) {
        if (code == 0) {
            releaseXsiCallLogic();
        } else {
            BackgroundToast.show(app, app.getString(R.string.operation_failed));
            onCallsUpdated();
        }
    }

    /**
     * Errors are read from "ErrorInfo/errorCode", with -1 when the code is missing or unreadable.
     * CALL_NOT_FOUND or NO_CONFERENCE_PRESENT means the server no longer has the call, so it is
     * ended locally too. Any other error keeps the state, shows the ending-failed toast and hides
     * the spinner.
     */
    private void onEndCallFinished(String endedCallId, int code, Variant data) {
        Log.d(TAG, SUB_TAG + "onEndCallFinished onRequestFinished " + code + " " + data);
        if (code == 0) {
            onCallEnded(endedCallId);
        } else {
            long error = -1;
            try {
                error = data.getSubValue("ErrorInfo/errorCode", 1).getInt();
            } catch (Exception e) {
                Log.e(TAG, "onEndCallFinished exception", e);
            }
            if (error == CALL_NOT_FOUND || error == NO_CONFERENCE_PRESENT) {
                onCallEnded(endedCallId);
            } else {
                BackgroundToast.show(app, app.getString(R.string.ending_failed));
                hideBlockingSpinner();
            }
        }
    }

    /**
     * Shared by the call and conference hold paths in startNewCall and startAddParticipantCall.
     * After a successful hold, currentCall is marked held and the number is dialed; a failed hold
     * stops the dial.
     */
    private void startNewCallHoldFinished(String number, int code, Variant data) {
        Log.d(TAG, SUB_TAG + "startNewCall hold currentCall onRequestFinished " + code + " "
                + data);
        if (code == 0) {
            currentCall.hold();
            if (uiListener != null) {
                uiListener.onHoldStateChanged(currentCall);
            }
            startNewCallAfterHold(number);
        } else {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
            updateCallsOnUi();
        }
    }

    /**
     * Opens the event channel only when the server listed at least one call and the channel status
     * is 0, the same value releaseXsiCallLogic treats as closed.
     */
    private void handleCalls(Variant data) {
        if (xsiManager != null) {
            Variant xsiCallsVariant = data.getSubValue("Calls/call*",
                    4);
            if (xsiCallsVariant != null) {
                if (xsiManager.getEventChannelStatus() == 0) {
                    Log.d(TAG, SUB_TAG + "open event channel ");
                    xsiManager.registerForEventPackage(2);
                }
            }
        }
    }

    /**
     * The call must already be in the map, normally put there by handleReceivedCall; an unknown id
     * only refreshes the UI. On success the answered call becomes current and the previous current
     * call becomes background. The UI is refreshed either way, which also hides the spinner.
     */
    public void acceptWaitingCall(final String callId) {
        if (xsiManager != null) {
            final XsiCall callToAnswer = xsiCallsMap.get(callId);
            if (callToAnswer == null) {
                updateCallsOnUi();
            } else {
                showBlockingSpinner(R.string.answering);
                xsiManager.talk(callId, new IResultCallback() {
                    @Override
                    public void onRequestFinished(final int code, final Variant data,
                            int httpStatusCode,
                            Map<String, String> httpHeadersMap) {
                        eventsPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, SUB_TAG + "acceptWaitingCall onRequestFinished " + code
                                        + " " + data);
                                if (code == 0) {
                                    backgroundCall = currentCall;
                                    currentCall = callToAnswer;
                                } else {
                                    BackgroundToast.show(app, app.getResources().getString(
                                            R.string.operation_failed));
                                }
                                updateCallsOnUi();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The call is removed locally before the request, so later events for that id find no entry.
     * The UI is refreshed whatever result code comes back.
     */
    public void declineIncomingCall(final String callId) {
        if (xsiManager != null) {
            xsiCallsMap.remove(callId);
            xsiManager.releaseCall(callId, true, 0, new IResultCallback() {
                @Override
                public void onRequestFinished(final int code, final Variant data,
                        int httpStatusCode, Map<String, String> httpHeadersMap) {
                    eventsPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCallsOnUi();
                        }
                    });
                }
            });
        }
    }

    /**
     * Chooses the toast text. Missing data, a missing error code, an unlisted code or a parsing
     * exception all give the generic operation-failed message; each listed constant has its own
     * string resource.
     */
    private void handleErrorCode(Variant data) {
        Log.d(TAG, SUB_TAG + "handleErrorCode data " + data);
        if (data == null) {
            BackgroundToast.show(app, app.getResources().getString(R.string.operation_failed));
        } else {
            try {
                Variant errorVariant = data.getSubValue(
                        "ErrorInfo/errorCode", 1);
                if (errorVariant == null) {
                    BackgroundToast.show(app, app.getResources().getString(
                            R.string.operation_failed));
                } else {
                    long error = errorVariant.getInt();
                    if (error == ALREADY_AT_MAX_PARTICIPANTS) {
                        BackgroundToast.show(app, app.getResources()
                                .getString(R.string.bw_error_110649));
                    } else if (error == BLOCKED_BY_SESION_ADMIN) {
                        BackgroundToast.show(app, app.getResources()
                                .getString(R.string.bw_error_100026));
                    } else if (error == BLOCKED_BY_ZONE_CALLING_RESTRICTIONS) {
                        BackgroundToast.show(app, app.getResources().getString(
                                R.string.bw_error_100022));
                    } else if (error == EMERGENCY_CALL_PRESENT) {
                        BackgroundToast.show(app, app.getResources().getString(
                                R.string.bw_error_110581));
                    } else if (error == NO_CONFERENCE_PRESENT) {
                        BackgroundToast.show(app, app.getResources().getString(
                                R.string.bw_error_110640));
                    } else if (error == CALL_NOT_FOUND) {
                        BackgroundToast.show(app, app.getResources().getString(
                                R.string.bw_error_101002));
                    } else if (error == CALL_ALREADY_IN_CONFERENCE) {
                        BackgroundToast.show(app, app.getResources().getString(
                                R.string.bw_error_110648));
                    } else {
                        BackgroundToast.show(app, app.getResources().getString(
                                R.string.operation_failed));
                    }
                }
            } catch (Exception e) {
                BackgroundToast.show(app, app.getResources()
                        .getString(R.string.operation_failed));
                Log.e(TAG, "handleErrorCode exception", e);
            }
        }
    }

    /**
     * Skipped when a conference is already stored, for example one built by merge. Only
     * participants already in the map are added; unknown ids are skipped. The answer time starts
     * at now and drops to the earliest participant's: now 10000 and participants at 4000 and 7000
     * give 4000. The conference then replaces both foreground and background.
     */
    private void onConferneceStarted(Variant eventData) throws TypeException {
        if (xsiCallsMap.get(CONFERENCE_KEY) == null) {
            Variant conferenceVariant = eventData.getSubValue("conference");
            boolean hasCallControlEndpoint = false;
            if (conferenceVariant != null) {
                Endpoint endpoint = getEndpointInfo(conferenceVariant);
                if (endpoint.endpointMatch) {
                    Variant conferneceEndpointVariant = conferenceVariant.getSubValue("endpoint");
                    Variant conferenceTypeVariant = conferneceEndpointVariant
                            .getSubValue("@args/type");
                    String type = conferenceTypeVariant.getString();
                    if (ENDPOINT_MOBILITY.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance()
                                .hasMobilityCallControl();
                    } else if (ENDPOINT_ANYWHERE.equals(type)) {
                        hasCallControlEndpoint = CallSettings.getInstance()
                                .hasAnywhereCallControl(endpoint.endPointNumber);
                    }
                    Variant participantsVariant = conferenceVariant.getSubValue(
                            "conferenceParticipantList/conferenceParticipant*",
                            4);
                    if (participantsVariant != null) {
                        XsiConference conference = new XsiConference();
                        long answerTime = System.currentTimeMillis();
                        List<Variant> participants = participantsVariant.getList();
                        for (Variant participant : participants) {
                            String participantId = participant.getSubValue("callId").getString();
                            XsiCall participantCall = xsiCallsMap.get(participantId);
                            if (participantCall != null) {
                                long participantAnswerTime = participantCall.getAnswerTime();
                                if (answerTime > participantAnswerTime) {
                                    answerTime = participantAnswerTime;
                                }
                                participantCall.setCallControl(hasCallControlEndpoint);
                                conference.addParticipant(participantCall);
                            }
                        }
                        conference.setAnswerTime(answerTime);
                        xsiCallsMap.put(CONFERENCE_KEY, conference);
                        backgroundCall = null;
                        currentCall = conference;
                        updateCallsOnUi();
                    }
                }
            }
        }
    }

    /**
     * Marks the conference resumed only on code 0, but always notifies the UI so it matches the
     * real state after a failure.
     */
    private void onConferenceResumed(int code) {
        Log.d(TAG, SUB_TAG + "onConferenceResumed " + code);
        if (code == 0) {
            currentCall.resume();
        }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    private void onConferenceHeld(int code) {
        Log.d(TAG, SUB_TAG + "onConferenceHeld " + code);
        if (code == 0) {
            currentCall.hold();
        }
        if (uiListener != null) {
            uiListener.onHoldStateChanged(currentCall);
        }
    }

    /**
     * If the conference endpoint no longer matches, the whole conference is ended locally.
     * Otherwise participants missing from the new list are removed, and listed ids are added from
     * their map entries.
     */
    private void onConferenceUpdated(Variant eventData) throws TypeException {
        XsiConference currentConfernece =
                (XsiConference) xsiCallsMap.get(CONFERENCE_KEY);
        if (currentConfernece != null) {
            Variant conferenceVariant = eventData.getSubValue("conference");
            if (conferenceVariant != null) {
                Endpoint endpoint = getEndpointInfo(conferenceVariant);
                if (!endpoint.endpointMatch) {
                    onCallEnded(CONFERENCE_KEY);
                } else {
                    Variant participantsVariant = conferenceVariant.getSubValue(
                            "conferenceParticipantList/conferenceParticipant*",
                            4);
                    if (participantsVariant != null) {
                        List<Variant> updatedParticipants = participantsVariant.getList();
                        List<String> updatedIds = new ArrayList<String>();
                        for (Variant variant : updatedParticipants) {
                            String participantId = variant.getSubValue("callId").getString();
                            updatedIds.add(participantId);
                        }
                        List<XsiCall> currentParticipants = currentConfernece.getParticipants();
                        for (XsiCall participant : currentParticipants) {
                            if (!updatedIds.contains(participant.getCallId())) {
                                currentConfernece.removeParticipant(participant);
                            }
                        }
                        for (String id : updatedIds) {
                            XsiCall participant = xsiCallsMap.get(id);
                            if (!currentConfernece.hasParticipant(participant)) {
                                currentConfernece.addParticipant(participant);
                            }
                        }
                        updateCallsOnUi();
                    }
                }
            }
        }
    }

    /**
     * A released conference with exactly one participant left turns back into that call, in
     * whichever slot, current or background, the conference held. With any other participant
     * count, the whole conference is ended.
     */
    private void onConferneceReleased() {
        XsiConference conferenceCall =
                (XsiConference) xsiCallsMap.get(CONFERENCE_KEY);
        if (conferenceCall != null) {
            List<XsiCall> participants = conferenceCall.getParticipants();
            if (participants.size() == 1) {
                xsiCallsMap.remove(CONFERENCE_KEY);
                if (conferenceCall.equals(currentCall)) {
                    currentCall = participants.get(0);
                } else {
                    backgroundCall = participants.get(0);
                }
                updateCallsOnUi();
            } else {
                onCallEnded(CONFERENCE_KEY);
            }
        }
    }

    /**
     * Ties Xsi tracking to the cellular call: idle releases everything, while ringing and off-hook
     * start or resume tracking; other states are ignored.
     */
    private class XsiPhoneStateListener implements TelephonyStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    releaseXsiCallLogic();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    initXsiCallLogic();
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Result of endpoint matching. endPointNumber stays null when matching was skipped because a
     * call already has control, which extractCallDetails reads as "grant call control".
     */
    private static class Endpoint {
        boolean endpointMatch = false;
        String endPointNumber = null;
    }
}
