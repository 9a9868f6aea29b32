/*
 * Routes outgoing call requests from the UI to one of six integer call options: call through (0),
 * call back (1), native mobile (2), VoIP (3), an Ask dialog (4) and video (5). Public entry points
 * wrap the dialed string in a PhoneNumber and take an option from CallSettings or from the caller.
 * A fixed chain then runs: the feature-code shortcut during a cellular call, an optional dual
 * persona dialog, and the shouldMakeCall gate. Only after that chain does the code dispatch to a
 * handler. Handlers that talk to the server or start SIP calls run AsyncTasks, most on the thread
 * pool. Each task shows a ProgressDialog stored in the shared dialog field in onPreExecute and
 * closes it through dismissProgressDialog in onPostExecute.
 */
package com.belrito.android.common.calls;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Handle outgoing calls. Mostly used when performing calls from UI.
 */
public class CallHelper {

    public final static String TAG = CallHelper.class.getSimpleName();
    /**
     * Progress dialog shared by every task and by showProgressDialog; each onPreExecute replaces
     * the reference, so dismissProgressDialog only closes the dialog created most recently.
     */
    private ProgressDialog dialog;
    /**
     * Context used for every toast, dialog, string lookup and startActivity call made by this
     * helper and its tasks, including from background threads.
     */
    private Context ctx;

    /**
     * Carries the dialed string through the routing methods together with optional conference data
     * and a flag for URL destinations.
     */
    private static class PhoneNumber {

        private String number;
        /**
         * Non-null only for conference entry points; handlers compare number with its UVS SIP
         * number to decide whether to dial a vCard or call-back number instead.
         */
        private RoomBridgeData conferenceData;
        /**
         * Set only by makeVoiceCallToURL; it removes call through and mobile from the Ask list and
         * from getAvalableCallOptions.
         */
        private boolean isURL;

        public PhoneNumber(String number, RoomBridgeData conferenceData, boolean isURL) {
            this.number = number;
            this.conferenceData = conferenceData;
            this.isURL = isURL;
        }
    }

    public CallHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Start an outgoing call based on current settings
     *
     * @param number
     */
    public void makeVoiceCall(String number) {
        // Delegates with no conference data and with the emergency check enabled; the option
        // itself is read from CallSettings in the private overload.
        makeVoiceCall(new PhoneNumber(number, null, false), false);
    }

    /**
     * Start an outgoing call based on "Ask" call option
     *
     * @param number
     */
    public void makeVoiceCallAsk(String number) {
        // Option 4 skips the dual persona branch, which reacts only to options 0, 1 and 2, but
        // still has to pass shouldMakeCall before the dialog opens.
        makeVoiceCall(new PhoneNumber(number, null, false), 4, false);
    }

    /**
     * Start an outgoing call with the provided conference data, based on current settings
     *
     * @param number
     * @param conferenceData
     */
    public void makeVoiceCall(String number, RoomBridgeData conferenceData) {
        makeVoiceCall(new PhoneNumber(number, conferenceData, false), false);
    }

    /**
     * Make a voip call, bypass the check of emergency number
     *
     * @param number
     */
    public void makeVoIPCallBypassEmergencyCheck(String number) {
        // Fixed option 3 with bypass set: an emergency number passes shouldMakeCall and is placed
        // as an ordinary VoIP call, while the empty-number and call-limit checks still apply.
        makeVoiceCall(new PhoneNumber(number, null, false), 3, true);
    }

    /**
     * Opens the Ask dialog at once with the video entry forced on, skipping the settings option
     * and shouldMakeCall; the checks run only after the user picks an entry, through
     * makeVoiceCall.
     */
    public void makeAudioOrVideoCall(String number, RoomBridgeData conferenceData) {
        handleAsk(new PhoneNumber(number, conferenceData, false), true);
    }

    /**
     * Start an outgoing call to a URL based on current settings
     *
     * @param number
     * @param conferenceData
     */
    public void makeVoiceCallToURL(String number, RoomBridgeData conferenceData) {
        // Marking the number as a URL keeps call through and mobile out of the Ask list.
        PhoneNumber phoneNumber = new PhoneNumber(number, conferenceData, true);
        if (handleFACWhileInMobileCall(phoneNumber)) {
            return;
        }

        if (shouldMakeCall(phoneNumber, false)) {
            // Only options 1, 3 and 5 are honoured for URLs; call through, mobile and Ask all end
            // in the Ask dialog, and no dual persona choice is offered on this route.
            int callOption = CallSettings.getInstance().getOutgoingCallOption();
            switch (callOption) {
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                case 5:
                    makeVideoCall(phoneNumber);
                    break;
                default:
                    handleAsk(phoneNumber, false);
                    break;
            }
        }
    }

    /**
     * Start an outgoing call based on URL scheme
     *
     * @param number
     * @param callOption requested call option; "Ask" is used if it is not available
     */
    public void makeUrlSchemeCall(String number, int callOption) {
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);
        // Option 4 is never in this list, so a request for Ask also takes the else branch; an
        // option that exists but is not usable right now, such as VoIP during a cellular call,
        // falls back to Ask too.
        ArrayList<Integer> callOptions = getAvalableCallOptions(phoneNumber);
        if (callOptions.contains(callOption)) {
            // Video goes straight to makeVideoCall, which runs its own permission, FAC and
            // shouldMakeCall checks.
            if (callOption == 5) {
                makeVideoCall(phoneNumber);
            } else {
                makeVoiceCall(phoneNumber, callOption, false);
            }
        } else {
            makeVoiceCall(phoneNumber, 4, false);
        }
    }

    /**
     * Handle "call pull" feature access code
     */
    public void handleCallPull() {
        FeatureAccessCodes facList = ClientCommonApplication.getInstance()
                .getFeatureAccessCodes();
        // Nothing happens when no call pull code is configured; otherwise the code is dialed like
        // any number, with mobile replaced by Ask.
        if (facList.hasCallPullFAC()) {
            String number = facList.getCallPullFAC().getCode();
            makeVoiceCall(new PhoneNumber(number, null, false),
                    getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Handle "call park" feature access code
     */
    public void handleCallPark() {
        FeatureAccessCodes facList = ClientCommonApplication.getInstance()
                .getFeatureAccessCodes();
        if (facList.hasCallParkFACs()) {
            String number = facList.getCallParkFAC().getCode();
            // Park always uses VoIP (3), whatever the settings option says.
            makeVoiceCall(new PhoneNumber(number, null, false), 3,
                    false);
        }
    }

    /**
     * Handle "call park retrieve" feature access code
     */
    public void handleCallParkRetrieve() {
        FeatureAccessCodes facList = ClientCommonApplication.getInstance()
                .getFeatureAccessCodes();
        // The presence check is for park codes in general, and the retrieve code is then read from
        // the same list.
        if (facList.hasCallParkFACs()) {
            String number = facList.getCallParkRetrieveFAC().getCode();
            makeVoiceCall(new PhoneNumber(number, null, false),
                    getCallOptionForCallPullRetrieve(), false);
        }
    }

    /**
     * Start an outgoing mobile call
     *
     * @param number
     */
    public void makeMobileCall(String number) {
        // Silently does nothing when call permission, telephony hardware or circuit-switched
        // calling is missing.
        if (hasMobileCapabilities()) {
            makeVoiceCall(new PhoneNumber(number, null, false), 2,
                    false);
        }
    }

    /**
     * Start an outgoing call using the call option from settings
     *
     * @param phoneNumber
     * @param bypassEmergencyCheck true means that no emergency number check is made.
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
        // Used by the public overloads so the user's configured option decides the route.
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        makeVoiceCall(phoneNumber, callOption, bypassEmergencyCheck);
    }

    /**
     * Start an outgoing call, using the provided calloption and check if it
     * should be emergency call
     *
     * @param phoneNumber
     * @param callOption
     * @param bypassEmergencyCheck true means that no emergency number check is made.
     */
    private void makeVoiceCall(PhoneNumber phoneNumber, int callOption,
            boolean bypassEmergencyCheck) {

        // Runs first: a feature code dialed during a cellular call goes out as VoIP, and none of
        // the later steps, including the persona dialog and shouldMakeCall, run for it.
        if (handleFACWhileInMobileCall(phoneNumber)) {
            return;
        }

        // Persona selection applies only to mobile (2), call through (0) and call back (1); VoIP,
        // Ask and video skip this block entirely.
        if (ClientCommonApplication.getInstance().getUCConfiguration()
                .isBroadworksMobilityPersonaManagementShown() &&
                (callOption == 2
                        || callOption == 0
                        || callOption == 1)) {

            final String myTelephoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
            // With no own number the toast is shown, but the method still continues to
            // shouldMakeCall and the normal dispatch, without a persona choice.
            if (TextUtils.isEmpty(myTelephoneNumber)) {
                Toast.makeText(
                        ctx,
                        ctx.getString(R.string.please_configure_my_telephone_number_to_use),
                        Toast.LENGTH_LONG).show();
            } else {
                int dualPersonaOption = UCSharedPreference.getDualPersonaManagementCallOption();
                // 3: ask the user which persona to use
                if (dualPersonaOption == 3) {
                    // The dialog path returns here; DualPersonaCallTask later calls the handler
                    // directly, so shouldMakeCall is not consulted on this route.
                    showDualPersonaAskDialog(phoneNumber, callOption);
                    return;
                }
            }
        }

        // A false result means shouldMakeCall already showed a toast or took over an emergency
        // number itself, so nothing is dispatched.
        if (shouldMakeCall(phoneNumber, bypassEmergencyCheck)) {
            switch (callOption) {
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 3:
                    handleVoIP(phoneNumber);
                    break;
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
                case 4:
                    handleAsk(phoneNumber, false);
                    break;
                case 5:
                    makeVideoCall(phoneNumber);
                    break;
                // Unknown option values are ignored without feedback.
                default:
                    break;
            }
        }
    }

    /**
     * Start an echo call to the provided echo client.
     *
     * @param number the echo client's id
     * @param callOption
     */
    public void makeEchoCall(String number, int callOption) {
        // Dispatches directly, without handleFACWhileInMobileCall, the persona dialog or
        // shouldMakeCall.
        PhoneNumber phoneNumber = new PhoneNumber(number, null, false);
        switch (callOption) {
            case 2:
                handleMobile(phoneNumber);
                break;
            case 3:
                // Flags the JNI layer before the call starts so the VoIP or video call that
                // follows is handled as an echo call; the other routes do not set this flag.
                ClientCommonApplication.getInstance().getTPJniManager().nextCallIsEcho();
                handleVoIP(phoneNumber);
                break;
            case 0:
                handleCallThrough(phoneNumber);
                break;
            case 1:
                handleCallBack(phoneNumber);
                break;
            case 4:
                handleAsk(phoneNumber, false);
                break;
            case 5:
                ClientCommonApplication.getInstance().getTPJniManager().nextCallIsEcho();
                makeVideoCall(phoneNumber);
                break;
            default:
                break;
        }

    }

    /**
     * Makes a VoIP call if new outgoing call was initiated while another call is in progress
     *
     * @param phoneNumber
     * @return true if VoIP call is made
     */
    private boolean handleFACWhileInMobileCall(PhoneNumber phoneNumber) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // The shortcut needs SIP to be active and connected and VoIP to be shown in the
        // configuration; otherwise callers continue their normal routing.
        if (app.isSipActive() && app.isSipConnected() && app.getUCConfiguration().isVoipShown()) {
            // Example: with a cellular call in progress, dialing '*98' starts VoIP and returns
            // true, while '5551234' returns false and routing carries on.
            if (app.getPhoneCallStateHandler().isPhoneCallInProgress() &&
                    isFACNumber(phoneNumber.number)) {
                handleVoIP(phoneNumber);
                return true;
            }
        }
        return false;
    }

    /**
     * Check if given string number is one of the feature access codes
     *
     * @param number
     * @return boolean
     */
    public static boolean isFACNumber(String number) {
        // Null and empty strings return false; only the first character is tested, so '*72' and
        // '#31#' count as codes while '1*2' does not.
        if (!TextUtils.isEmpty(number)) {
            return number.startsWith("#") || number.startsWith("*");
        } else {
            return false;
        }
    }

    /**
     * Starts voicemail call
     */
    public void makeVoicemailCall() {
        String voicemailNumber = ClientCommonApplication.getInstance().getUCConfiguration()
                .getVoicemailCenterNumber();
        // Nothing happens when no voicemail center number is configured; otherwise the number is
        // routed by the settings option like any other.
        if (!TextUtils.isEmpty(voicemailNumber)) {
            makeVoiceCall(voicemailNumber);
        }
    }

    /**
     * Starts video call
     *
     * @param number
     */
    public void makeVideoCall(String number) {
        makeVideoCall(new PhoneNumber(number, null, false));
    }

    /**
     * Starts video call to provided conference
     *
     * @param number
     * @param conferenceData
     */
    public void makeVideoCall(String number, RoomBridgeData conferenceData) {
        makeVideoCall(new PhoneNumber(number, conferenceData, false));
    }

    /**
     * Checks run in this order: camera and audio permission, SIP active, the FAC shortcut (which
     * places a plain VoIP call, not video), then shouldMakeCall. Only after all of them pass is a
     * VoIPCallStartTask started with isVideo true.
     */
    private void makeVideoCall(PhoneNumber phoneNumber) {
        if (!ClientCommonApplication.getInstance().getPermissionManager().hasVideoCallPermissions()) {

            String modules = ctx.getString(R.string.permission_group_camera) + ", " +
                    ctx.getString(R.string.permission_group_audio);
            BackgroundToast.show(ctx,
                    String.format(ctx.getString(R.string.permission_error), modules));
        } else if (!ClientCommonApplication.getInstance().isSipActive()) {
            BackgroundToast.show(ctx,
                    ctx.getString(R.string.voip_over_celluar_disabled));
        } else if (handleFACWhileInMobileCall(phoneNumber)) {
            return;
        } else if (shouldMakeCall(phoneNumber, false)) {
            new VoIPCallStartTask(true, phoneNumber, isFACNumber(phoneNumber.number))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * For call pull and retrieve FACs the Mobile call option is replaced with "Ask".
     *
     * @return call option
     */
    private int getCallOptionForCallPullRetrieve() {
        // Example: a settings value of 2 (mobile) becomes 4 (Ask); any other value is returned
        // unchanged.
        int callOption = CallSettings.getInstance().getOutgoingCallOption();
        if (callOption == 2) {
            callOption = 4;
        }
        return callOption;
    }

    /**
     * Check if the application should make a call or not. Empty or unknown numbers
     * are rejected, no call is made when the maximum number of calls is reached and
     * emergency numbers are handled separately unless the check is bypassed.
     *
     * @param phoneNumber
     * @param bypassEmergencyCheck
     * @return true if the call should be executed otherwise false
     */
    private boolean shouldMakeCall(PhoneNumber phoneNumber, boolean bypassEmergencyCheck) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // The literal match uses the localised 'unknown' string, compared case-insensitively.
        String number = phoneNumber.number;
        // if the number is empty or unknown, show toast
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(ctx.getString(R.string.unknown))) {
            BackgroundToast.show(ctx, ctx.getString(R.string.please_enter_number));
            return false;
        }

        // while a phone call is in progress only calls with an xsi call are allowed
        if (app.getPhoneCallStateHandler().isPhoneCallInProgress()) {
            // With a cellular call active, a call is allowed only if the XSI call manager holds a
            // call, and this returns true before the emergency checks below.
            if (app.getXsiCallManager().hasCall()) {
                return true;
            } else {
                BackgroundToast.show(ctx,
                        ctx.getString(R.string.maximum_number_of_calls_reached));
                return false;
            }
        } else {
            // Without a cellular call, the SIP call limit is the only gate at this point.
            if (app.getSipCallManager().hasReachedMaxNumberOfCalls()) {
                BackgroundToast.show(ctx,
                        ctx.getString(R.string.maximum_number_of_calls_reached));
                return false;
            }
        }

        // emergency number: handled according to the emergency calling configuration
        if (PhoneNumberUtils.isEmergencyNumber(number) ||
                app.getUCConfiguration().isEmergencyNumberFromConfig(number)) {
            // Bypassed emergency numbers go on to the caller's chosen option unchanged.
            if (bypassEmergencyCheck) {
                return true;
            }
            // Every branch below handles the emergency number itself and returns false, so the
            // caller's switch never runs for it; this first branch places VoIP directly, ignoring
            // the chosen option.
            if (app.getUCConfiguration().isEmergencyCallingVoIPOnly()) {
                tryToMakeVoIPCall(phoneNumber);
                return false;
            } else if (app.getPhoneCallStateHandler().canCallEmergencyNumbers()) {
                // The native dialer is only prepopulated, not dialed, so the user starts the
                // emergency call there.
                ContextUtils.prepopulateNativeDialer(ctx, number);
                return false;
            } else if (app.getUCConfiguration().isEmergencyCallingCSFirstWithVoIPSuggestion()) {
                tryToMakeVoIPCall(phoneNumber);
                return false;
            } else {
                final String dialingBehavior = app.getUCConfiguration().getDialingBehavior();
                // Dialing behavior is compared with the exact string 'native-dialer'; any other
                // value, null included, shows the emergency dialog through DialogActivity.
                boolean isNativeDialingBehavior = "native-dialer".equals(dialingBehavior);
                if (isNativeDialingBehavior) {
                    ContextUtils.prepopulateNativeDialer(ctx, number);
                } else {
                    final Intent dialogIntent = new Intent(ctx, DialogActivity.class);
                    dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE",
                            "EMERGENCY_DIALOG");
                    dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                    ctx.startActivity(dialogIntent);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Used for emergency numbers: when SIP is connected the number goes to handleVoIP, which still
     * checks permission and SIP activity; otherwise only a short connection-lost toast appears.
     */
    private void tryToMakeVoIPCall(PhoneNumber phoneNumber) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.isSipConnected()) {
            handleVoIP(phoneNumber);
        } else {
            Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Create the dialog asking for the user's own number when starting call
     * through
     *
     * @param calledParty the recipient of the call through
     */
    private void createOwnNumberDialog(final String calledParty) {
        // The typed number is not stripped of separators here, unlike the stored number in
        // handleCallThrough.
        final EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);
        final LinearLayout content = new LinearLayout(ctx);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int offsetTopBottom = ContextUtils.translateDimensionToPixels(ctx,
                R.dimen.viewOffsetMedium);
        content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
        content.addView(input, params);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
        final ThemedAlertDialog dialog = builder
                .setTitle(R.string.text_please_input_number)
                .setContentView(content)
                .setCancelable(true)
                .setPositiveButton(R.string.text_call, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String callingParty = input.getText().toString();
                        if (!TextUtils.isEmpty(callingParty)) {
                            // Example: '15551234567' becomes '+15551234567'; a number starting
                            // with any other character is sent as typed.
                            if (callingParty.charAt(0) == '1') {
                                callingParty = "+" + callingParty; //Update only for US numbers.
                            }
                            // The typed number is stored for later calls only when the
                            // configuration shows the own-number setting; otherwise it serves this
                            // call alone.
                            if (ClientCommonApplication.getInstance()
                                    .getUCConfiguration().isMyTelephoneNumberShown()) {
                                CallSettings.getInstance().setOwnPhoneNumber(callingParty);
                            }
                            new CallThroughTask(callingParty, calledParty)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        // Runs whether or not a number was entered, so the keyboard also closes
                        // when an empty entry ends the dialog without a call.
                        ContextUtils.hideSoftInput(ctx, input);
                    }
                }).build();

        dialog.show();
    }

    /**
     * Utility method for calling when "ask" option is selected in settings
     */
    private void handleAsk(final PhoneNumber phoneNumber, boolean enableVideo) {

        // Entries are added in a fixed order (VoIP, video, call back, call through, mobile), each
        // tagged with the option number that makeVoiceCall will receive.
        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        CallSettings callSettings = CallSettings.getInstance();

        if (isVoIPCallOptionAvailable()) {
            items.add(new DialogListItem(ctx.getString(R.string.callsettings_broadworks_option_voip),
                    3));
            // Video is offered only together with VoIP and a video license, and then only for the
            // voicemail number or when the caller asks for video.
            if (LicenseManager.getInstance().isVideoLicensed()) {
                String voicemailNumber = ClientCommonApplication.getInstance()
                        .getUCConfiguration().getVoicemailCenterNumber();
                // && binds tighter than ||, so this reads as (voicemail number set and equal to
                // the dialed number) or enableVideo.
                if (!TextUtils.isEmpty(voicemailNumber) && voicemailNumber.equals(phoneNumber.number)
                        || enableVideo) {
                    items.add(new DialogListItem(ctx.getString(R.string.contextmenu_videocall),
                            5));
                }
            }
        }

        if (isCallBackCallOptionAvailable(callSettings)) {
            items.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_option_call_back),
                    1));
        }

        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings)) {
            items.add(new DialogListItem(
                    ctx.getString(R.string.callsettings_broadworks_option_call_through),
                    0));
        }

        if (isMobileCallOptionAvailable(phoneNumber)) {
            items.add(new DialogListItem(ctx.getString(R.string.callsettings_broadworks_option_mobile),
                    2));
        }

        // With no usable option a toast is shown and no dialog appears.
        if (items.isEmpty()) {
            BackgroundToast.show(ctx, ctx.getString(R.string.no_calling_options_available));
        } else {
            final DialogListAdapter adapter = new DialogListAdapter(ctx, items);
            final ListView list = new ListView(ctx);
            list.setDivider(ContextCompat.getDrawable(ctx, R.color.Separators));
            list.setDividerHeight(1);
            list.setCacheColorHint(ContextCompat.getColor(ctx, R.color.ContentBackground));
            list.setAdapter(adapter);
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
            builder.setTitle(R.string.callsettings_broadworks_dialing_service_title)
                    .setContentView(list)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(true);
            final ThemedAlertDialog dialog = builder.build();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int action = adapter.getItem(position).getCommand();
                    // The choice goes back through makeVoiceCall with the emergency check on;
                    // option 4 is never listed, so a selection cannot reopen this dialog.
                    makeVoiceCall(phoneNumber, action, false);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Helper used for URL scheme calls to provide error handling
     *
     * @param phoneNumber
     * @return array of possible call options
     */
    private ArrayList<Integer> getAvalableCallOptions(PhoneNumber phoneNumber) {
        // Mirrors handleAsk's availability checks, except that video needs only VoIP availability
        // and the license, not the voicemail match or video flag.
        ArrayList<Integer> availableCallOptions = new ArrayList<Integer>();
        CallSettings callSettings = CallSettings.getInstance();

        if (isVoIPCallOptionAvailable()) {
            availableCallOptions.add(3);
            if (LicenseManager.getInstance().isVideoLicensed()) {
                availableCallOptions.add(5);
            }
        }

        if (isCallBackCallOptionAvailable(callSettings)) {
            availableCallOptions.add(1);
        }

        if (isCallThroughCallOptionAvailable(phoneNumber, callSettings)) {
            availableCallOptions.add(0);
        }

        if (isMobileCallOptionAvailable(phoneNumber)) {
            availableCallOptions.add(2);
        }

        return availableCallOptions;
    }

    private boolean isVoIPCallOptionAvailable() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Besides permission, active SIP and configuration, VoIP is unavailable while a cellular
        // call is in progress or an XSI call exists.
        return app.getPermissionManager().hasVoipCallPermissions() && app.isSipActive()
                && !app.getPhoneCallStateHandler().isPhoneCallInProgress()
                && !app.getXsiCallManager().hasCall()
                && app.getUCConfiguration().isVoipShown();
    }

    private boolean isCallThroughCallOptionAvailable(PhoneNumber phoneNumber,
            CallSettings callSettings) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // URL destinations are never eligible for call through.
        return app.getPermissionManager().hasMobileCallPermissions() && callSettings.canCallThrough()
                && app.getUCConfiguration().isCallThroughShown() && !phoneNumber.isURL;
    }

    private boolean isCallBackCallOptionAvailable(CallSettings callSettings) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        return callSettings.canCallBack() && app.getUCConfiguration().isCallBackShown();
    }

    private boolean isMobileCallOptionAvailable(PhoneNumber phoneNumber) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Feature codes and URLs are excluded, and so is any moment when an XSI call exists.
        return hasMobileCapabilities()
                && !app.getXsiCallManager().hasCall()
                && !isFACNumber(phoneNumber.number)
                && app.getUCConfiguration().isMobileShown()
                && !phoneNumber.isURL;
    }

    private boolean hasMobileCapabilities() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Shared by makeMobileCall and the mobile availability check: call permission, telephony
        // hardware and circuit-switched calling must all be present.
        return app.getPermissionManager().hasMobileCallPermissions()
                && ContextUtils.hasPhoneCapabilities(app)
                && app.getUCConfiguration().isCallsCircuitSwitchedEnabled();
    }

    /**
     * Start an outgoing call through call through
     *
     * @param phoneNumber
     */
    private void handleCallThrough(PhoneNumber phoneNumber) {
        if (!ClientCommonApplication.getInstance().getPermissionManager()
                .hasMobileCallPermissions()) {
            BackgroundToast.show(
                    ctx,
                    String.format(ctx.getString(R.string.permission_error),
                            ctx.getString(R.string.permission_group_calls)));
            return;
        }
        String callingParty = CallSettings.getInstance().getOwnPhoneNumber();
        String number = phoneNumber.number;
        // This check also covers the DualPersonaCallTask route, which reaches here without passing
        // shouldMakeCall.
        if (TextUtils.isEmpty(number)) {
            BackgroundToast.show(ctx, ctx.getString(R.string.call_establish_failure));
            return;
        }

        RoomBridgeData conferenceData = phoneNumber.conferenceData;
        // For a conference dialed by its UVS SIP address, the vCard number is used instead. It is
        // generated on demand when missing, and a '#' is appended if the number has none. Example:
        // '5551234;777' becomes '5551234;777#'.
        if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber())) {
            number = conferenceData.getVCardNumber();

            if (TextUtils.isEmpty(number)) {
                conferenceData.generateVCardNumber();
                number = conferenceData.getVCardNumber();
            }

            if (!number.contains("#")) {
                number = number + "#";
            }
        }

        // The SIP part is partially stripped first, then separators are removed; stripSeparators
        // keeps dialable characters, including the ',' and ';' that CallThroughTask splits on.
        String calledParty = PhoneNumberUtils.stripSeparators(
                SipSimpleUtils.partialStripSipUri(number));

        if (!TextUtils.isEmpty(callingParty)) {
            callingParty = PhoneNumberUtils.stripSeparators(callingParty);
            // Example: a stored '1 555 123 4567' is stripped to '15551234567' and then prefixed to
            // '+15551234567'.
            if (callingParty.charAt(0) == '1') {
                callingParty = "+" + callingParty; //Update only for US numbers.
            }
            new CallThroughTask(callingParty, calledParty)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Without a stored own number the user is asked for it, and the call continues from
            // that dialog's positive button.
            createOwnNumberDialog(calledParty);
        }
    }

    /**
     * Start an outgoing VoIP call
     */
    private void handleVoIP(PhoneNumber phoneNumber) {
        if (!ClientCommonApplication.getInstance().getPermissionManager()
                .hasVoipCallPermissions()) {

            // The same camera-and-audio message as for video is shown, although this route places
            // a voice call.
            String modules = ctx.getString(R.string.permission_group_camera) + ", " +
                    ctx.getString(R.string.permission_group_audio);
            BackgroundToast.show(ctx,
                    String.format(ctx.getString(R.string.permission_error), modules));
            return;
        }

        // When SIP is inactive the Ask dialog opens as a fallback; VoIP is not offered there,
        // because isVoIPCallOptionAvailable also requires active SIP.
        if (!ClientCommonApplication.getInstance().isSipActive()) {
            BackgroundToast.show(ctx,
                    ctx.getString(R.string.voip_over_celluar_disabled));
            handleAsk(phoneNumber, false);
        } else {
            // The FAC flag is computed from the raw dialed string and passed on with the call.
            new VoIPCallStartTask(false, phoneNumber, isFACNumber(phoneNumber.number))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Shows dialog with dual persona options.
     *
     * @param phoneNumber to make call with
     * @param callOption  that should be used for make actual call
     */
    private void showDualPersonaAskDialog(final PhoneNumber phoneNumber, final int callOption) {
        // Command 0 shows the profile's own number, 1 the own number from CallSettings, and 2 a
        // hidden-number entry; the command reaches DualPersonaCallTask as dualPersonaCallOption
        // while the outer call option is carried through unchanged.
        final CallSettings callSettings = CallSettings.getInstance();
        final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        items.add(new DialogListItem(
                        String.format(ctx.getString(R.string.dual_persona_business),
                                ClientCommonApplication.getInstance().getUserProfileData()
                                        .getOwnPhoneNumber()),
                        0
                )
        );
        items.add(new DialogListItem(
                        String.format(ctx.getString(R.string.dual_persona_personal),
                                callSettings.getOwnPhoneNumber()),
                        1
                )
        );
        items.add(new DialogListItem(
                        ctx.getString(R.string.dual_persona_hidden_number),
                        2
                )
        );

        final DialogListAdapter adapter = new DialogListAdapter(ctx, items);
        final ListView list = new ListView(ctx);
        list.setDivider(ContextCompat.getDrawable(ctx, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(ctx, R.color.PrimaryBackground));
        list.setAdapter(adapter);
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
        builder.setTitle(R.string.callsettings_dual_persona_dialog_title)
                .setContentView(list)
                .setCancelable(true)
                .setCanceledOnTouchOutside(true);
        final ThemedAlertDialog dialog = builder.build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final int action = adapter.getItem(position).getCommand();
                // Uses the default serial executor, unlike the other tasks in this class, which
                // run on the thread pool.
                new DualPersonaCallTask(phoneNumber, callOption, action).execute();
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Sets the caller identity on the server in the background, then dispatches the held call
     * option on the UI thread whatever the outcome.
     */
    private class DualPersonaCallTask extends AsyncTask<Void, Void, Boolean> {
        private int callOption;
        private int dualPersonaCallOption;
        private PhoneNumber phoneNumber;
        private XsiRequestManager xsiRequestManager;

        public DualPersonaCallTask(final PhoneNumber phoneNumber, final int callOption,
                int dualPersonaCallOption) {
            this.phoneNumber = phoneNumber;
            this.callOption = callOption;
            this.dualPersonaCallOption = dualPersonaCallOption;
            // The request manager is fetched once when the task is built and reused in
            // doInBackground.
            xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        }

        @Override
        protected void onPreExecute() {
            // Goes through showProgressDialog, so this dialog also lands in the shared field.
            showProgressDialog(ctx.getString(R.string.please_wait));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean hasMobilityUrlMatched;
            try {
                // 2: hidden number
                if (2 == dualPersonaCallOption) {
                    // Hiding only enables calling-ID blocking and leaves the mobility calling line
                    // state untouched.
                    setEnabledCallingIdBlocking(true);
                } else {
                    // For business or personal, the own number from CallSettings must match one of
                    // the server's mobility identities; with no match the result is false and no
                    // setting is changed.
                    String myTelephoneNumberMobileIdentityUrl = getMobileIdentityUrl(
                            CallSettings.getInstance().getOwnPhoneNumber());
                    if (TextUtils.isEmpty(myTelephoneNumberMobileIdentityUrl)) {
                        return false;
                    } else {
                        setEnabledCallingIdBlocking(false);
                        // Blocking is turned off first, then the mobility calling line state is
                        // set true for command 1 and false for command 0.
                        xsiRequestManager.putMobilityCallingLineIdState(
                                myTelephoneNumberMobileIdentityUrl,
                                1 == dualPersonaCallOption ? true:false);
                    }
                }
                hasMobilityUrlMatched  = true;
            } catch (XsiException e) {
                Log.e(TAG, "Error while trying to configure dual persona call options.");
                // A server error is only logged and still returns true, so the incorrect-number
                // toast appears only when no identity matched.
                hasMobilityUrlMatched = true;
            }

            return hasMobilityUrlMatched;
        }

        private void setEnabledCallingIdBlocking(final boolean enabled) throws XsiException {
            // Sends service code 206 with the flag as CallForwardData's first argument; the
            // remaining arguments are fixed.
            xsiRequestManager.putCallForwardServicesRequest(
                    206,
                    new CallForwardData(enabled, null, false, -1));
        }

        @Override
        protected void onPostExecute(Boolean hasMobilityUrlMatched) {
            dismissProgressDialog();
            // The call below is placed even after this toast, with whatever identity the server
            // already had.
            if (!hasMobilityUrlMatched) {
                Toast.makeText(ctx, R.string.incorrect_my_telephone_number, Toast.LENGTH_LONG).show();
            }

            // Only options 0, 1 and 2 reach this task, since makeVoiceCall opens the persona
            // dialog for those alone.
            switch (callOption) {
                case 2:
                    handleMobile(phoneNumber);
                    break;
                case 0:
                    handleCallThrough(phoneNumber);
                    break;
                case 1:
                    handleCallBack(phoneNumber);
                    break;
            }
        }

        /**
         * Fetches the identity list from the server on each call and returns the URI of the first
         * entry whose number matches by StringUtils.isPhoneMatch, or an empty string when none
         * does.
         */
        private String getMobileIdentityUrl(String phoneNumber) throws XsiException {
            ArrayList<BroadWorksMobileIdentity> mobileIdentities =
                    xsiRequestManager.getBroadWorksMobilityMobileIdentitiesRequest();
            for (BroadWorksMobileIdentity mobileIdentity : mobileIdentities) {
                if (StringUtils.isPhoneMatch(mobileIdentity.getMobileNumber(), phoneNumber)) {
                    return mobileIdentity.getIdentityUri();
                }
            }

            return "";
        }
    }

    /**
     * Start an outgoing mobile call through the native call intent.
     */
    private void handleMobile(PhoneNumber phoneNumber) {
        if (!ClientCommonApplication.getInstance().getPermissionManager()
                .hasMobileCallPermissions()) {
            BackgroundToast.show(
                    ctx,
                    String.format(ctx.getString(R.string.permission_error),
                            ctx.getString(R.string.permission_group_calls)));
            return;
        }

        String number = phoneNumber.number;
        RoomBridgeData conferenceData = phoneNumber.conferenceData;
        // Same conference rewrite as handleCallThrough: the vCard number, generated when empty,
        // with '#' appended when absent.
        if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber())) {
            number = conferenceData.getVCardNumber();

            if (TextUtils.isEmpty(number)) {
                conferenceData.generateVCardNumber();
                number = conferenceData.getVCardNumber();
            }
            if (!number.contains("#")) {
                number = number + "#";
            }
        }
        // ';' is turned into ',' before stripping, so every extra part is dialed after a pause;
        // example: '5551234;777#' becomes '5551234,777#'.
        String calledParty = PhoneNumberUtils.stripSeparators(
                SipSimpleUtils.partialStripSipUri(number.replace(";",",")));

        Intent callNumberIntent = IntentUtils.getActionCallIntent(calledParty);
        try {
            ctx.startActivity(callNumberIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx,
                    R.string.callsettings_broadworks_mobility_mobile_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Start a call back request for the given number
     */
    private void handleCallBack(PhoneNumber phoneNumber) {
        // Always asynchronous on the thread pool; the task shows and closes its own progress
        // dialog.
        new CallBackTask(phoneNumber)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts call back request, with the destination being a phone number or
     * a conference with optional conference id and pin parts.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {
        private PhoneNumber phoneNumber;

        public CallBackTask(PhoneNumber phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected void onPreExecute() {
            // Replaces the shared dialog reference; onPostExecute closes it through
            // dismissProgressDialog.
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx
                    .getString(R.string.callsettings_broadworks_mobility_callback_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            RoomBridgeData conferenceData = phoneNumber.conferenceData;
            String number = phoneNumber.number;
            // Conference numbers use the call-back number, falling back to a freshly generated
            // vCard number when that is empty.
            if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber())) {
                number = conferenceData.getCallBackNumber();

                if (TextUtils.isEmpty(number)) {
                    conferenceData.generateVCardNumber();
                    number = conferenceData.getVCardNumber();
                }
            }

            // Both ',' and ';' separate number, conference id and pin. Example: '5551234,777#,42#'
            // gives number '5551234', id '777' and pin '42'; only one trailing '#' is removed from
            // each part.
            number = number.replace(",", ";");
            String[] numberWaitingParts = number.split(";");
            // String.split drops trailing empty strings, so a number made only of separators
            // yields zero parts and ends here.
            if (numberWaitingParts.length < 1) {
                BackgroundToast
                        .show(ctx, ctx.getString(R.string.call_establish_failure));
                return null;
            } else {

                String numberToCall = numberWaitingParts[0];
                String conferenceId = null;
                if (numberWaitingParts.length > 1) {
                    conferenceId = numberWaitingParts[1];
                    if (!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#")) {
                        conferenceId = conferenceId.substring(0, conferenceId.length() - 1);
                    }
                }

                String pin = null;
                if (numberWaitingParts.length > 2) {
                    pin = numberWaitingParts[2];
                    if (!TextUtils.isEmpty(pin) && pin.endsWith("#")) {
                        pin = pin.substring(0, pin.length() - 1);
                    }
                }

                String calledParty = numberToCall;

                // Addresses containing '@' are sent as they are; everything else is reduced to
                // dialable characters.
                if (!calledParty.contains("@")) {
                    calledParty = PhoneNumberUtils.stripSeparators(
                            SipSimpleUtils.partialStripSipUri(numberToCall));
                }

                //send request
                try {
                    String confType = "Other";
                    // Only a number typed with an id gets a conference lookup; conference data
                    // passed in is kept as it is.
                    if (conferenceData == null && !TextUtils.isEmpty(conferenceId)) {
                        conferenceData = ClientCommonApplication
                                .getInstance()
                                .getMyRoomDataManager()
                                .getConferenceData(calledParty, conferenceId, pin, null);
                    }

                    if (null != conferenceData
                            && !TextUtils.isEmpty(conferenceData.getConfType())) {
                        confType = conferenceData.getConfType();
                    }

                    // Without a conference id a plain call back to the number is requested.
                    if (TextUtils.isEmpty(conferenceId)) {
                        //regular callback
                        app.getXsiRequestManager().startNewCallbackServiceRequest(calledParty);
                        BackgroundToast
                                .show(ctx,
                                        ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));
                    } else if (!"Other".equals(confType)
                            && CallSettings.getInstance().isBroadWorksVersionAbove20()) {
                        //conference request on newer server version
                        app.getXsiRequestManager().startNewCallbackServiceRequest(
                                calledParty, conferenceId, pin, "UVS".equals(confType));
                        // Reached for a known conference type when CallSettings reports the newer
                        // server version; id, pin and a UVS flag go with the request.
                        BackgroundToast
                                .show(ctx,
                                        ctx.getString((R.string.callsettings_broadworks_mobility_callback_success)));
                    } else {
                        //conference request on older server version
                        app.getXsiRequestManager().startNewCallbackServiceRequest(calledParty);
                        // An unknown type or an older server gets a plain call back to the number
                        // only, and the toast reports that the conference parts were not used.
                        BackgroundToast
                                .show(ctx,
                                        ctx.getString(R.string.callsettings_broadworks_mobility_callback_conference_on_old_server_version));
                    }

                } catch (XsiException e) {
                    // Any server error becomes one error toast; the dialog is still closed in
                    // onPostExecute.
                    BackgroundToast
                            .show(ctx,
                                    ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }

    }

    /**
     * Start call through. The number to dial is requested from the server for the
     * first part of the called party; the remaining "," separated parts are kept.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        /**
         * Own number, already normalised by handleCallThrough or the own-number dialog.
         */
        private String callingParty;
        /**
         * Destination, possibly followed by ',' or ';' separated extra parts that must survive to
         * the final dial string.
         */
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty) {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx
                    .getString(R.string.callsettings_broadworks_mobility_callthrough_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                // ';' is unified to ',' so both the split and the final dial string use pauses.
                calledParty = calledParty.replace(";", ",");
                String[] numberWaitingParts = calledParty.split(",");
                if (numberWaitingParts.length < 1) {
                    BackgroundToast
                            .show(ctx, ctx.getString(R.string.call_establish_failure));
                    return null;

                } else {

                    String numberToCall = numberWaitingParts[0];

                    // Only the first part is sent to the server together with the calling party;
                    // the server returns the number to dial.
                    String realNumber = app.getXsiRequestManager()
                            .getCallingPartyNumberRequest(callingParty, numberToCall);

                    // Pattern.quote keeps '+', '*' and similar characters literal. Example:
                    // '5551234,777#' with a returned '8005550100' becomes '8005550100,777#'.
                    realNumber = calledParty.replaceFirst(Pattern.quote(numberToCall), realNumber);

                    try {
                        ctx.startActivity(IntentUtils.getActionCallIntent(realNumber));
                    } catch (ActivityNotFoundException e) {
                        // A missing handler for the call intent is reported with a toast.
                        BackgroundToast.show(ctx, ctx.getString(R.string.feature_not_supported));
                    }
                }
            } catch (XsiException e) {
                BackgroundToast.show(
                        ctx,
                        ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }

    }

    /**
     * VoIP call is started in this class. Conference numbers are resolved and
     * additional number parts are sent as DTMF after the call is set up.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {

        private PhoneNumber phoneNumber;
        /**
         * True for calls started by makeVideoCall, false for those from handleVoIP.
         */
        private boolean isVideo;
        /**
         * Computed by the caller from the raw number and passed through to SipCallManager.
         */
        private boolean isFAC;

        public VoIPCallStartTask(boolean isVideo, PhoneNumber phoneNumber, boolean isFAC) {
            this.phoneNumber = phoneNumber;
            this.isVideo = isVideo;
            this.isFAC = isFAC;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "VoIPCallStartTask::onPreExecute");

            // Replaces the shared dialog reference.
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.please_wait));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "VoIPCallStartTask::doInBackground");

            // The connection state is read once. When connected, call setup runs on a separate
            // thread, so this task returns at once and its dialog closes before the call is
            // actually placed.
            boolean isSipConnected = ClientCommonApplication.getInstance().isSipConnected();
            if (isSipConnected) {
                new Thread("OnOutgoingCallThread") {

                    public void run() {
                        Log.d(TAG, "VoIPCallStartTask in OnOutgoingCallThread");

                        SipCallManager sipCallManager = ClientCommonApplication
                                .getInstance().getSipCallManager();
                        String number = phoneNumber.number;
                        // Test-call detection uses the number as passed in, before any splitting.
                        boolean isTestCall = sipCallManager.isTestCall(number);
                        String originalNumber = number;
                        RoomBridgeData conferenceData = phoneNumber.conferenceData;
                        // A number equal to the conference's UVS SIP address is dialed as it is,
                        // with no DTMF.
                        if (conferenceData != null && number.equals(conferenceData.getUVSSIPNumber() )) {
                            sipCallManager.onOutgoingCall(
                                    isVideo, number, isFAC, new ArrayList<String>(),
                                    isTestCall, originalNumber);
                        } else {
                            // Same split as CallBackTask: number, optional conference id and
                            // optional pin, each with one trailing '#' removed.
                            number = number.replace(",", ";");
                            String[] numberWaitingParts = number.split(";");
                            if (numberWaitingParts.length < 1) {
                                BackgroundToast
                                        .show(ctx, ctx.getString(R.string.call_establish_failure));
                                return;

                            } else {
                                String numberToCall = numberWaitingParts[0];
                                String conferenceId = null;
                                if (numberWaitingParts.length > 1) {
                                    conferenceId = numberWaitingParts[1];
                                    if (!TextUtils.isEmpty(conferenceId) && conferenceId.endsWith("#")) {
                                        conferenceId = conferenceId.substring(0, conferenceId.length() - 1);
                                    }
                                }

                                String pin = null;
                                if (numberWaitingParts.length > 2) {
                                    pin = numberWaitingParts[2];
                                    if (!TextUtils.isEmpty(pin) && pin.endsWith("#")) {
                                        pin = pin.substring(0, pin.length() - 1);
                                    }
                                }

                                // Numbers without conference data get a lookup using id and pin; a
                                // UVS result is dialed through its own SIP number and the rest is
                                // skipped.
                                if (conferenceData == null && !TextUtils.isEmpty(numberToCall)){
                                    conferenceData = ClientCommonApplication
                                            .getInstance()
                                            .getMyRoomDataManager()
                                            .getConferenceData(numberToCall, conferenceId, pin, null);
                                    if ("UVS".equals(conferenceData.getConfType())) {
                                        sipCallManager.onOutgoingCall(
                                                isVideo, conferenceData.getUVSSIPNumber(),
                                                isFAC, new ArrayList<String>(),
                                                isTestCall, conferenceData.getUVSSIPNumber());
                                        return;
                                    }
                                }

                                ArrayList<String> waitingDtmfList = new ArrayList<String>();

                                // A second part carrying 'roomid=' means the whole original string
                                // is dialed with no DTMF. Otherwise every later part, '#'
                                // included, is queued as DTMF; example: '5551234;777#;42#' dials
                                // '5551234' and queues '777#' then '42#'.
                                if (numberWaitingParts.length > 1 && numberWaitingParts[1].contains("roomid=")) {
                                    numberToCall = originalNumber;
                                } else {

                                    for (int i = 1; i < numberWaitingParts.length; i++) {
                                        String number_part = numberWaitingParts[i];
                                        waitingDtmfList.add(number_part);
                                    }
                                }

                                // The destination becomes a SIP URI in the default domain; an
                                // empty result aborts with a toast.
                                String sipUri = ContactUtils.createSipUriWithDefaultDomain(ctx, numberToCall);

                                if (TextUtils.isEmpty(sipUri)) {
                                    BackgroundToast.show(
                                            ctx,
                                            ctx.getString(R.string.call_establish_failure));
                                } else {
                                    // originalNumber goes along with the URI, so the untouched
                                    // dialed string is preserved.
                                    sipCallManager.onOutgoingCall(
                                            isVideo, sipUri, isFAC, waitingDtmfList, isTestCall, originalNumber);
                                }
                            }
                        }

                    }
                }.start();
            }

            return isSipConnected;
        }

        @Override
        protected void onPostExecute(Boolean isSipConnected) {
            Log.d(TAG, "VoIPCallStartTask::onPostExecute");

            dismissProgressDialog();

            // Only a missing connection is reported here; failures inside the thread show their
            // own toasts.
            if (!isSipConnected) {
                Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Used by DualPersonaCallTask; like the tasks' own setup, it overwrites the shared dialog
     * field.
     */
    private void showProgressDialog(String msg) {
        dialog = new ProgressDialog(ctx);
        dialog.setMessage(msg);
        dialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when no dialog was created or it is no longer showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
