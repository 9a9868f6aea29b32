/*
 * Manages the incoming-call and call-waiting dialogs for an activity and hands answered calls to
 * the communication fragment shown through the panel controller. Call actions arrive through
 * onNewIntent and handleIntent, which choose between the incoming dialog, the waiting dialog, the
 * Xsi waiting dialog and direct routing to the fragment. Call-controller callbacks that may run
 * off the UI thread post messages to a PauseHandler, which is paused and resumed with the
 * activity, and its processMessage routes answered calls and closes dialogs. The two dialog fields
 * and incomingCall are shared state across intent handling, dialog buttons, Bluetooth callbacks
 * and handler messages. Window flags in IN_CALL_FLAGS are added when a call is routed and cleared
 * once the controller reports no current call.
 */
package com.belrito.android.common.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.GroupChatFragment;
import com.belrito.android.common.fragments.PanelController;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.push.UCOneRegistrationIntentService;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnChatBeanDataChangedEventListener;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Base activity that shows incoming and waiting call dialogs and routes
 * calls to the communication fragment.
 */
public abstract class CommunicationActivity extends ActivityBase
    implements ActiveCallsUpdateListener, OnChatBeanDataChangedEventListener
{
    /**
     * handleIntent reacts only to ACTION_VOICE_CALL, ACTION_VOICE_CALL_SELECTED and
     * ACTION_XSI_CALL; the two voice actions carry the call id in the "EXTRA_CALL_ID" int extra.
     */
    public static final String ACTION_VOICE_CALL = "action_voice_call";
    public static final String ACTION_VOICE_CALL_SELECTED = "action_voice_call_selected";
    public static final String ACTION_XSI_CALL = "action_xsi_call";
    public static final String ACTION_ACCEPT_PENDING_GUEST = "ACTION_ACCEPT_PENDING_GUEST";
    public static final String ACTION_DECLINE_PENDING_GUEST = "ACTION_DECLINE_PENDING_GUEST";
    public static final String EXTRA_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";
    public static final String EXTRA_PENDING_GUEST_IQ = "EXTRA_PENDING_GUEST_IQ";
    public static final String EXTRA_REMOTE_CONTACT_URI = "com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI";

    /**
     * Protected so subclasses log under the same UI tag.
     */
    protected static final String TAG = Log.getTagUI(CommunicationActivity.class);
    /**
     * Message codes for the pause handler; processMessage only compares them against msg.what, so
     * only their being distinct matters.
     */
    private static final int MESSAGE_TYPE_CALL = 17;
    private static final int MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG = 19;
    private static final int MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG = 21;
    // window flags kept while a call is in progress
    static final int IN_CALL_FLAGS = 557056;

    /**
     * Application singleton read once at construction; the call controller, Xsi call manager,
     * avatar managers and configuration are all reached through it.
     */
    protected ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * Set only when handleCall finds a call in state 2 and cleared by clearIncomingCallData;
     * onCallInfoUpdated compares updates against it to decide whether to refresh the dialog text.
     */
    private Call incomingCall;
    /**
     * At most one incoming dialog is kept: a new one dismisses the previous, and the accept,
     * reject and close paths dismiss it and set this to null.
     */
    private Dialog incomingCallDialog;

    /**
     * Shared by the SIP and the Xsi waiting dialogs; creating a new one overwrites the reference
     * without dismissing the old one, and it is nulled only when the close-waiting message is
     * processed.
     */
    private Dialog mCallWaitingDialog;

    /**
     * Nothing in this class assigns it, yet onPostResume, onPause and every routing method
     * dereference it, so a subclass must set it before the activity resumes.
     */
    protected PanelController panelController;

    /**
     * Adds IN_CALL_FLAGS to the window; runOnUiThread runs at once on the UI thread and posts
     * otherwise, so callers on any thread may use this.
     */
    protected void setInCallFlags()
    {
        Log.d(TAG, "setInCallFlags()");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().addFlags(IN_CALL_FLAGS);
            }
        });

    }

    /**
     * Counterpart of setInCallFlags, removing the same flag set, also marshalled onto the UI
     * thread.
     */
    protected void clearInCallFlags()
    {
        Log.d(TAG, "clearInCallFlags()");
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                getWindow().clearFlags(IN_CALL_FLAGS);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registers for active-call updates once the activity exists; onDestroy is the only place
        // the listener is removed.
        super.onCreate(savedInstanceState);
        CallControllerBusinessLogic callControllerBusinessLogic =
            app.getCallControllerBusinessLogic();
        callControllerBusinessLogic.addActiveCallsUpdateListener(this);
    }

    @Override
    protected void onDestroy()
    {
        CallControllerBusinessLogic callControllerBusinessLogic =
            app.getCallControllerBusinessLogic();
        // Unregistering before super.onDestroy stops controller callbacks from touching dialogs of
        // an activity being torn down.
        callControllerBusinessLogic.removeActiveCallsUpdateListener(this);
        super.onDestroy();
    }

    /**
     * Handles an intent delivered to the already running activity.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only intents redelivered to a running instance reach handleIntent here; the launch
        // intent seen in onCreate is not passed to it.
        handleIntent(intent);
    }

    /**
     * Do something with intent parameters.
     */
    private void handleIntent(Intent intent)
    {
        // When not logged in or no configuration is loaded, any intent, whatever its action, sends
        // the user to LauncherActivity and finishes this activity.
        if (app.isLoggedIn() && app.hasUCConfiguration())
        {
            final String action = intent.getAction();
            if (!TextUtils.isEmpty(action))
            {
                Log.v(TAG, "MainActivity onNewIntent this=" + toString()
                    + ";action=" + action);
                if (ACTION_VOICE_CALL.equals(action))
                {
                    // -1 is the sentinel for a missing call id; without an id the calling
                    // notification is cancelled instead of showing anything.
                    final int id = intent.getIntExtra("EXTRA_CALL_ID", -1);
                    if (id != -1)
                    {
                        // Replacing the stored intent makes later getIntent calls see this call
                        // action rather than the one that started the activity.
                        setIntent(intent);
                        handleCall(id);
                    }
                    else
                    {
                        ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
                    }
                }
                else if (ACTION_VOICE_CALL_SELECTED.equals(action))
                {
                    final int id = intent.getIntExtra("EXTRA_CALL_ID", -1);
                    if (id != -1)
                    {
                        setIntent(intent);
                        handleSelectedCall(id);
                    }
                }
                else if (ACTION_XSI_CALL.equals(action))
                {
                    setIntent(intent);
                    // A non-null list must hold at least three entries, read in order as call id,
                    // display name and display number for the Xsi waiting dialog; without the list
                    // the current Xsi call is routed to the fragment.
                    ArrayList<String> values = intent.getStringArrayListExtra("call_info_extra");
                    if (values == null)
                    {
                        handleXsiCall();
                    }
                    else
                    {
                        createXsiWaitingCallDialog(values.get(0), values.get(1), values.get(2));
                    }
                }
            }
        }
        else
        {
            // Single-top intent so an existing launcher instance is reused before this activity
            // finishes.
            Intent i = IntentUtils.createSingleTopActivityIntent(this,
                LauncherActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * If the communication fragment already exists it is brought forward and told directly;
     * otherwise the "handle_xsi_call" extra is passed to showFragment so the newly shown fragment
     * can pick up the call.
     */
    protected void handleXsiCall()
    {
        CommunicationFragment communicationFragment = getCommunicationFragment();
        if (communicationFragment != null)
        {
            panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
            communicationFragment.handleXsiCall();

        }
        else
        {
            final Bundle extras = new Bundle();
            extras.putBoolean("handle_xsi_call", true);
            panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", extras);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CallControllerBusinessLogic callControllerBusinessLogic = app.getCallControllerBusinessLogic();
        // The listener is added again on each resume besides onCreate; only onDestroy removes it.
        callControllerBusinessLogic.addActiveCallsUpdateListener(this);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Resumed only after super.onPostResume, so call-routing messages queued while paused are
        // processed once the activity has finished resuming.
        handler.resume();

        panelController.resume();
    }

    @Override
    protected void onPause()
    {
        // Paused before super.onPause so handler messages arriving from now on go through the
        // PauseHandler's paused path instead of switching fragments on a pausing activity.
        handler.pause();

        panelController.pause();

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Tablets keep their dialog layout; on phones an open incoming or waiting dialog is relaid
        // out horizontally in landscape and vertically in portrait, and any other orientation
        // value changes nothing.
        if (!app.isTablet())
        {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                changeDialogOrientation(mCallWaitingDialog,
                    LinearLayout.HORIZONTAL);
                changeDialogOrientation(incomingCallDialog,
                    LinearLayout.HORIZONTAL);
            }
            else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                changeDialogOrientation(mCallWaitingDialog,
                    LinearLayout.VERTICAL);
                changeDialogOrientation(incomingCallDialog,
                    LinearLayout.VERTICAL);
            }
        }
    }

    /**
     * Dialogs that are null or not showing are skipped; a showing dialog is expected to contain
     * incomingcall_call_layout, since the cast result is used without a null check.
     */
    private void changeDialogOrientation(Dialog dialog, int orientation)
    {
        if (dialog != null && dialog.isShowing())
        {
            LinearLayout layout = (LinearLayout) dialog
                .findViewById(R.id.incomingcall_call_layout);
            layout.setOrientation(orientation);
        }
    }

    /**
     * Builds the shared content view for both incoming and waiting dialogs; on a phone already in
     * landscape the button row starts horizontal, matching what onConfigurationChanged would set,
     * and otherwise the layout's own orientation is kept.
     */
    private View createIncomingCallView()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view becomes the dialog's content through the
        // builder rather than being attached here.
        View view = inflater.inflate(R.layout.incoming_call, null);
        if (!app.isTablet())
        {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                LinearLayout contentLayout = (LinearLayout) view
                    .findViewById(R.id.incomingcall_call_layout);
                contentLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
        }
        return view;
    }

    /**
     * Applies the incoming theme and the given content view; both the incoming and the waiting
     * dialogs are built this way.
     */
    private ThemedAlertDialog createIncomingCallDialog(View view)
    {
        final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setThemeIncoming().setContentView(view);
        return builder.build();
    }

    /**
     * Create WaitingCall dialog
     *
     * @param call
     *            call info
     */
    private void createWaitingCallDialog(final int callId, boolean showVideoButton, Call call)
    {
        // Unlike the incoming dialog, no wake lock is requested and no in-call window flags are
        // set here, and any previous incoming dialog is not dismissed.
        final View view = createIncomingCallView();
        final ThemedAlertDialog callWaitingDialog = createIncomingCallDialog(view);

        mCallWaitingDialog = callWaitingDialog;

        // Each button dismisses the dialog, tells the controller to accept the waiting call by id
        // with or without video, then routes the call through handleOngoingCall.
        View.OnClickListener accept_audio_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callWaitingDialog.dismiss();
                app.getCallControllerBusinessLogic().acceptWaitingCall(false, callId);
                handleOngoingCall(callId);
            }
        };

        View.OnClickListener accept_video_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callWaitingDialog.dismiss();
                app.getCallControllerBusinessLogic().acceptWaitingCall(true, callId);
                handleOngoingCall(callId);
            }
        };

        View.OnClickListener reject_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callWaitingDialog.dismiss();
                // Declining passes no call id; the controller's declineIncomingCall chooses which
                // call to decline.
                app.getCallControllerBusinessLogic().declineIncomingCall();
            }
        };

        populateDialog(showVideoButton, call.getDisplayName(), call.getDisplayNumber(),
            view, accept_audio_listener, accept_video_listener, reject_listener);

        mCallWaitingDialog.show();
    }

    /**
     * Create XsiWaitingCall waiting dialog
     *
     * @param callId
     *            id of the waiting Xsi call
     */
    private void createXsiWaitingCallDialog(final String callId, String displayName,
                                            String displayNumber)
    {
        final View view = createIncomingCallView();
        final ThemedAlertDialog callWaitingDialog = createIncomingCallDialog(view);
        mCallWaitingDialog = callWaitingDialog;

        View.OnClickListener accept_audio_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callWaitingDialog.dismiss();
                app.getXsiCallManager().acceptWaitingCall(callId);
                handleXsiCall();
            }
        };

        View.OnClickListener reject_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                callWaitingDialog.dismiss();
                app.getXsiCallManager().declineIncomingCall(callId);
            }
        };
        // No video listener is passed and showVideoButton is false, so populateDialog hides the
        // video button and the null listener is never reachable.
        populateDialog(false, displayName, displayNumber, view, accept_audio_listener,
            null, reject_listener);
        mCallWaitingDialog.show();

    }

    /**
     * Create incoming call dialog
     *
     * @param call
     *            call info
     */
    private void createIncomingCallDialog(final int id, boolean showVideoButton, Call call)
    {
        final CallControllerBusinessLogic callControllerBusinessLogic = app.getCallControllerBusinessLogic();
        callControllerBusinessLogic.handleWakeLock();

        setInCallFlags();

        // Dismissing and forgetting any earlier incoming dialog keeps at most one on screen and
        // lets the new one own the field.
        if (incomingCallDialog != null)
        {
            incomingCallDialog.dismiss();
            incomingCallDialog = null;
        }

        final View view = createIncomingCallView();
        incomingCallDialog = createIncomingCallDialog(view);

        if (incomingCallDialog != null)
        {
            incomingCallDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                {
                    // Only key-down presses of volume up or down are handed to the controller,
                    // whose return value says whether the event was consumed; every other key
                    // returns false and gets the dialog's default handling.
                    if (event.getAction() == KeyEvent.ACTION_DOWN
                        && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
                    {
                        return ClientCommonApplication.getInstance().getCallControllerBusinessLogic().handleVolumeUpDownButtons();
                    }
                    return false;
                }
            });

            View.OnClickListener accept_audio_listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // clearIncomingCallData runs first so the dialog is gone and incomingCall is
                    // null before the controller acts, and onCallInfoUpdated stops updating it.
                    clearIncomingCallData();
                    callControllerBusinessLogic.acceptIncomingAudioCall();
                    handleOngoingCall(id);
                }
            };

            View.OnClickListener accept_video_listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearIncomingCallData();
                    // Video acceptance goes through acceptVideoCallWhenUIisReady, while audio uses
                    // acceptIncomingAudioCall; both then route the same call id through the
                    // handler.
                    callControllerBusinessLogic.acceptVideoCallWhenUIisReady();
                    handleOngoingCall(id);
                }
            };

            View.OnClickListener reject_listener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearIncomingCallData();
                    callControllerBusinessLogic.declineIncomingCall();
                }
            };

            populateDialog(showVideoButton, call.getDisplayName(), call.getDisplayNumber(),
                view, accept_audio_listener, accept_video_listener, reject_listener);

            if (incomingCallDialog != null)
            {
                incomingCallDialog.show();
            }
        }
    }

    /**
     * Resets both pieces of incoming-call state together: onCallInfoUpdated and the Bluetooth
     * callbacks check the dialog field, and the call reference is compared in onCallInfoUpdated.
     */
    private void clearIncomingCallData()
    {
        incomingCall = null;
        if (incomingCallDialog != null)
        {
            incomingCallDialog.dismiss();
            incomingCallDialog = null;
        }
    }

    /**
     * Fills the shared incoming-call view and wires the three buttons. For example, with
     * showVideoButton false the heading is incoming_call, the audio button reads accept and the
     * video button is made invisible; with it true the heading is incoming_video_call and the
     * audio button reads btn_call_accept_audio_value.
     */
    private void populateDialog(boolean showVideoButton, String displayName, String displayNumber,
                                View view, View.OnClickListener accept_audio_listener,
                                View.OnClickListener accept_video_listener,
                                View.OnClickListener reject_listener)
    {
        ImageView avatar = (ImageView) view.findViewById(R.id.incoming_call_avatar);
        // The display number is first matched to a chat contact; a non-null result supplies the
        // jid and initials for the chat avatar manager.
        CallControllerBusinessLogic.JidInitials jidInitials =
            app.getCallControllerBusinessLogic().getJidForNumber(displayNumber);

        if (jidInitials != null) // search xmpp contacts
        {
            app.getXmppAvatarManager().displayProfileImage(jidInitials.getJid(),
                avatar, jidInitials.getInitials());
        }
        else
        {
            // search native device contacts
            app.getContactAvatarManager().displayProfileImage(displayNumber, avatar,
                ContactUtils.getInitials(displayName));
        }

        TextView nameTextView = (TextView) view.findViewById(R.id.incoming_call_name);
        nameTextView.setText(displayName);

        TextView numberTextView = (TextView) view.findViewById(R.id.incoming_call_number);
        numberTextView.setText(displayNumber);

        TextView incomingcallTextView = (TextView) view.findViewById(R.id.incoming_call_text);
        if (showVideoButton)
        {
            incomingcallTextView.setText(R.string.incoming_video_call);
        }
        else
        {
            incomingcallTextView.setText(R.string.incoming_call);
        }

        // Both answer buttons reuse the same inner ids, so each image and label is looked up
        // inside its own layout rather than from the whole view.
        RelativeLayout acceptAudioLayout =
            (RelativeLayout) view.findViewById(R.id.audio_call_answer_layout);
        ImageView acceptAudioImage =
            (ImageView) acceptAudioLayout.findViewById(R.id.incoming_call_button_image);
        acceptAudioImage.setImageResource(R.drawable.incomingcall_voice);
        TextView acceptAudioTextView =
            (TextView) acceptAudioLayout.findViewById(R.id.incoming_call_button_text);
        if (showVideoButton)
        {
            acceptAudioTextView.setText(R.string.btn_call_accept_audio_value);
        }
        else
        {
            acceptAudioTextView.setText(R.string.accept);
        }
        acceptAudioLayout.setOnClickListener(accept_audio_listener);

        RelativeLayout acceptVideoLayout =
            (RelativeLayout) view.findViewById(R.id.video_call_answer_layout);
        ImageView acceptVideoImage =
            (ImageView) acceptVideoLayout.findViewById(R.id.incoming_call_button_image);
        acceptVideoImage.setImageResource(R.drawable.incomingcall_video);
        TextView acceptVideoTextView =
            (TextView) acceptVideoLayout.findViewById(R.id.incoming_call_button_text);
        acceptVideoTextView.setText(R.string.btn_call_accept_video_value);
        acceptVideoLayout.setOnClickListener(accept_video_listener);

        // INVISIBLE rather than GONE keeps the hidden button's space, so the audio and reject
        // buttons stay where they are in both modes.
        if (!showVideoButton)
        {
            acceptVideoLayout.setVisibility(View.INVISIBLE);
        }

        RelativeLayout rejectLayout =
            (RelativeLayout) view.findViewById(R.id.call_reject_layout);
        rejectLayout.setOnClickListener(reject_listener);
    }

    /**
     * A call id the controller no longer knows only cancels the calling notification.
     */
    private void handleCall(int id)
    {
        Call call = app.getCallControllerBusinessLogic().getCall(id);
        if (call != null)
        {
            int state = call.getState();
            // Video is offered only when the call is video and video is licensed; an unlicensed
            // video call is shown as an audio-only prompt.
            boolean video = call.isVideo() && LicenseManager.getInstance().isVideoLicensed();

            // state 2: incoming, state 4: waiting
            if (state == 2)
            {
                incomingCall = call;
                createIncomingCallDialog(id, video, call);
            }
            else if (state == 4)
            {
                createWaitingCallDialog(id, video, call);
            }
            else
            {
                // Any state other than 2 or 4 is treated as already in progress and routed
                // straight to the fragment.
                handleOngoingCall(id);
            }
        }
        else
        {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
        }
    }

    /**
     * Refreshes the name and number of a visible incoming dialog when the controller reports new
     * info for the same call; updates for other calls, or when no incoming dialog is showing, are
     * ignored.
     */
    @Override
    public void onCallInfoUpdated(final Call call)
    {
        Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated displayName: " + call.getDisplayName());

        if (incomingCallDialog == null)
        {
            return;
        }

        if (!incomingCallDialog.isShowing())
        {
            return;
        }

        // The dialog is captured in a local so the posted runnable still updates this dialog even
        // if the field is cleared before it runs.
        final Dialog dialog = incomingCallDialog;
        Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated incommingCall is showing ");

        // has an incoming call
        if (call.equals(incomingCall))
        {
            // update display
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Log.d(TAG, "[surfaces][lookup] onCallInfoUpdated onUI displayName: " + call.getDisplayName());
                    TextView nameTextView = (TextView) dialog.findViewById(R.id.incoming_call_name);
                    nameTextView.setText(call.getDisplayName());
                    TextView numberTextView = (TextView) dialog.findViewById(R.id.incoming_call_number);
                    numberTextView.setText(call.getDisplayNumber());
                }
            });
        }
    }

    /**
     * Brings up the chosen call with full focus; the call must still exist, and a missing call is
     * ignored without cancelling any notification.
     */
    private void handleSelectedCall(int id)
    {
        final Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCall(id);
        if (call != null)
        {
            CommunicationFragment communicationFragment = getCommunicationFragment();
            if (communicationFragment != null)
            {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                // Passes true to handleCurrentCall and sets is_all_focus true in the other branch,
                // which is how a selected call differs from the false used by
                // handleOngoingCallHandler.
                communicationFragment.handleCurrentCall(true);
                setInCallFlags();
            }
            else
            {
                final Bundle extras = new Bundle();
                extras.putBoolean("handle_current_call", true);
                extras.putBoolean("is_all_focus", true);
                extras.putInt("EXTRA_CALL_ID", call.getId());
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", extras);
                setInCallFlags();
            }
        }
    }

    private void handleOngoingCall(int id)
    {
        Log.d(TAG, "[surfaces] handleOngoingCall " + id);

        // May be called off the UI thread, so hand the work to the handler.
        Message m = handler.obtainMessage(MESSAGE_TYPE_CALL);
        // The call id travels in arg1 so processMessage can look the call up again when the
        // message runs.
        m.arg1 = id;
        handler.sendMessage(m);
    }

    /**
     * Reloads the call by id at processing time; if it has ended meanwhile the null result makes
     * the overload do nothing.
     */
    private void handleOngoingCallHandler(int id)
    {
        Log.d(TAG, "[surfaces] handleOngoingCallHandler " + id);
        handleOngoingCallHandler(ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCall(id));
    }

    /**
     * Protected so subclasses can change how an ongoing call is shown; like handleSelectedCall it
     * uses the existing fragment if there is one and otherwise passes the call id through extras.
     */
    protected void handleOngoingCallHandler(Call call)
    {
        if (call != null)
        {
            CommunicationFragment communicationFragment = getCommunicationFragment();
            if (communicationFragment != null)
            {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                communicationFragment.handleCurrentCall(false);
                setInCallFlags();
            }
            else
            {
                Bundle extras = new Bundle();
                extras.putBoolean("handle_current_call", true);
                extras.putBoolean("is_all_focus", false);
                extras.putInt("EXTRA_CALL_ID", call.getId());
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", extras);
                setInCallFlags();
            }
        }
    }

    /**
     * Subclass hooks for call handling: the SIP variants take the local call id, while the Xsi
     * variants take no argument.
     */
    public abstract void requestSipTransfer(int callId);

    public abstract void requestNewSipCall();

    public abstract void requestSipConference(int callId);

    public abstract void requestXsiTransfer();

    public abstract void requestNewXsiCall();

    public abstract void requestXsiConference();

    /**
     * Returns null when the panel controller holds no fragment under the tag; callers use that to
     * choose between a direct call and passing extras to showFragment.
     */
    public CommunicationFragment getCommunicationFragment()
    {
        return (CommunicationFragment) panelController.getFragment(
            "COMMUNICATION_FRAGMENT_TAG");
    }

    @Override
    public void onWaitingCallTerminated()
    {
        // May be called off the UI thread, so hand the work to the handler.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG);
        handler.sendMessage(msg);
    }

    @Override
    public void onIncomingCallTerminated()
    {
        // May be called off the UI thread, so hand the work to the handler.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG);
        handler.sendMessage(msg);
    }

    @Override
    public void onAnswerCallViaBluetooth()
    {
        // The incoming dialog takes priority over the waiting dialog; when neither is showing the
        // Bluetooth answer is ignored.
        if (incomingCallDialog != null && incomingCallDialog.isShowing())
        {
            final View view = incomingCallDialog.findViewById(R.id.audio_call_answer_layout);
            // Answering is done by clicking the dialog's own audio button, so the same listener,
            // with its dismiss and controller calls, runs as for a tap.
            performClick(view);
        }
        else if (mCallWaitingDialog != null && mCallWaitingDialog.isShowing())
        {
            final View view = mCallWaitingDialog.findViewById(R.id.audio_call_answer_layout);
            performClick(view);
        }
    }

    @Override
    public void onDeclineCallViaBluetooth()
    {
        // Mirrors onAnswerCallViaBluetooth but clicks the reject layout of whichever dialog is
        // showing, incoming first.
        if (incomingCallDialog != null && incomingCallDialog.isShowing())
        {
            final View view = incomingCallDialog.findViewById(R.id.call_reject_layout);
            performClick(view);
        }
        else if (mCallWaitingDialog != null && mCallWaitingDialog.isShowing())
        {
            final View view = mCallWaitingDialog.findViewById(R.id.call_reject_layout);
            performClick(view);
        }
    }

    /**
     * A null view, which findViewById can return, is ignored; otherwise the click is posted to the
     * view so its listener runs on the UI thread even when called from elsewhere.
     */
    public void performClick(final View view)
    {
        if (view == null)
        {
            return;
        }
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                view.performClick();
            }
        });
    }

    /**
     * Only clears the in-call flags once the controller reports no current call; setting them is
     * left to the routing methods.
     */
    @Override
    public void updateCurrentCalls()
    {
        if (!app.getCallControllerBusinessLogic().isCurrentlyCalling())
        {
            clearInCallFlags();
        }
    }

    /**
     * Flips the stored VoIP mode, refreshes location services and, when push is enabled, restarts
     * registration with a forced refresh. Turning it on sets outgoing option 3 and logs in SIP
     * only; turning it off picks option 0 when mobile call permission, call-through support and
     * its visibility all hold, otherwise 1, and logs out SIP only.
     */
    public void handleSwitchVoipMode()
    {
        // The new value is the negation of the stored one, so calling this twice returns to the
        // original mode.
        boolean isActive = !UCSharedPreference.isVoipModeActive();
        UCSharedPreference.setVoipModeActive(isActive);
        Log.d(TAG, "VoIP mode enabled: " + isActive);

        BWLocationUtils.handleBWServices();
        // update push client info
        if (app.getUCConfiguration().arePushNotificationsEnabled())
        {
            final Intent intent = new Intent(app, UCOneRegistrationIntentService.class);
            intent.setAction("action_register_call");
            intent.putExtra("extra_force_refresh", true);
            app.startService(intent);
        }

        CallSettings callSettings = CallSettings.getInstance();
        if (isActive)
        {
            callSettings.setOutgoingCallOption(3);
            app.getConnectionManager().loginSipOnly();
        }
        else
        {
            final boolean callMobileAllowed = ClientCommonApplication.getInstance().getPermissionManager().hasMobileCallPermissions();
            if (callMobileAllowed && callSettings.canCallThrough()
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown())
            {
                callSettings.setOutgoingCallOption(0);
            }
            else
            {
                callSettings.setOutgoingCallOption(1);
            }
            app.getConnectionManager().logoutSipOnly();
        }
    }

    @Override
    public void onChatBeanDataChanged()
    {
        // A group chat fragment, if shown, redraws its view, and the message count is updated
        // whenever the communication fragment exists, whatever chat type it holds.
        if (getCommunicationFragment() != null)
        {
            if (getCommunicationFragment().getChatFragment() != null
                && getCommunicationFragment().getChatFragment() instanceof GroupChatFragment)
            {
                ((GroupChatFragment) getCommunicationFragment().getChatFragment()).updateView();
            }
            getCommunicationFragment().updateChatMessageCount();
        }
    }

    /**
     * Receives the call-routing and dialog-closing messages posted from controller callbacks;
     * handler.pause and handler.resume are called from onPause and onPostResume.
     */
    private PauseHandler handler = new PauseHandler()
    {
        @Override
        protected boolean storeMessage(Message message)
        {
            // Answers true for every message, so no message type is treated differently by
            // storeMessage.
            return true;
        }

        @Override
        protected void processMessage(Message msg)
        {
            // Dispatches on msg.what: answered calls are routed to the fragment, and each close
            // code dismisses and forgets only its own dialog.
            if (msg.what == MESSAGE_TYPE_CALL)
            {
                handleOngoingCallHandler(msg.arg1);
            }
            else if (msg.what == MESSAGE_TYPE_CLOSE_INCOMING_CALL_DIALOG)
            {
                Log.d(TAG, "[surfaces] onIncomingCallTerminated");
                if (incomingCallDialog != null)
                {
                    Log.d(TAG, "[surfaces] has incoming dialog");
                    if (incomingCallDialog.isShowing())
                    {
                        Log.d(TAG, "[surfaces] is showing dialog");
                    }
                    // Dismissed and nulled even if already hidden, so a dialog closed by its own
                    // buttons is also released here when the controller reports the call ended.
                    incomingCallDialog.dismiss();
                    incomingCallDialog = null;
                }
            }
            else if (msg.what == MESSAGE_TYPE_CLOSE_WAITING_CALL_DIALOG)
            {
                Log.d(TAG, "[surfaces] onWaitingCallTerminated");
                if (mCallWaitingDialog != null)
                {
                    Log.d(TAG, "[surfaces] has waiting dialog");
                    if (mCallWaitingDialog.isShowing())
                    {
                        Log.d(TAG, "[surfaces] is showing dialog");
                    }
                    // Setting the field to null here is what finally releases a waiting dialog;
                    // its button listeners only dismiss it.
                    mCallWaitingDialog.dismiss();
                    mCallWaitingDialog = null;
                }
            }
        }
    };

    /**
     * Result code for new call dialog specifying that call type is not selected
     * yet.
     */
    public static final int NO_CALL_TYPE_RESULT = 0;

    /**
     * Result code for new call dialog specifying that voice call selected.
     */
    public static final int NEW_CALL_VOICE_RESULT = 1;

    /**
     * Result code for new call dialog specifying that video call selected.
     */
    public static final int NEW_CALL_VIDEO_RESULT = 2;

    /**
     * Result code for transfer dialog specifying that talk first option
     * selected.
     */
    public static final int TANSFER_TALK_FIRST_RESULT = 3;

    /**
     * Result code for transfer dialog specifying that direct option selected.
     */
    public static final int DIRECT_TANSFER_RESULT = 4;

    /**
     * Result code for conference dialog specifying that sip conference option
     * selected.
     */
    public static final int CONFERENCE_RESULT = 5;

    /**
     * This should be one of the result code.
     */
    public static final String RESULT_EXTRA = "RESULT_EXTRA";

    /**
     * The boolean value telling whether callback option was selected.
     */
    public static final String CALLOPTION_EXTRA = "CALLOPTION_EXTRA";
}
