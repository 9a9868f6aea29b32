/*
 * Displays alert dialogs and a short incoming-call splash on top of other screens, driven by the
 * action and extras of each intent received in onCreate and onNewIntent. Every dialog shown is
 * kept in a static map keyed by dialog type or caller number, and closing one removes its entry.
 * finishIfNeeded ends the activity once no tracked dialog remains, and re-shows any tracked dialog
 * that is hidden. The ring splash lasts 1.5 seconds under a timed wake lock, with ringtone and
 * vibration on a separate thread, then removes itself. onDestroy dismisses and forgets every
 * dialog.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.Vibration;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Helper dialog on top of all screens
 */
public class DialogActivity extends Activity  {

    /**
     * Intent actions handled by processIntent, matched without regard to case.
     */
    public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";
    public static final String ACTION_SHOW_RING_SPLASH_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_RING_SPLASH_DIALOG";

    /**
     * EXTRA_DIALOG_TYPE carries one of the four type constants below; the ring splash extras carry
     * the caller's display name and number.
     */
    public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";
    public static final String EXTRA_RING_SPLASH_NAME = "com.belrito.android.common.activity.EXTRA_RING_SPLASH_NAME";
    public static final String EXTRA_RING_SPLASH_NUMBER = "com.belrito.android.common.activity.EXTRA_RING_SPLASH_NUMBER";

    /**
     * Dialog type identifiers, also used as keys in the dialogs map.
     */
    public static final String ANYWHERE_DIALOG = "ANYWHERE DIALOG";
    public static final String EMERGENCY_DIALOG = "EMERGENCY_DIALOG";
    public static final String WELCOME_DIALOG = "WELCOME_DIALOG";
    public static final String WIFI_DIALOG = "WIFI_DIALOG";

    private static final String TAG = Log.getTagClient(DialogActivity.class);

    // State variables
    private static HashMap<String,ThemedAlertDialog> dialogs = new HashMap<>();

    /**
     * True while any dialog is registered, whether or not it is currently showing.
     */
    public static boolean hasDialogs(){
        return !dialogs.isEmpty();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DialogActivity:onCreate");

        processIntent(getIntent());

        // landscape sensor orientation for tablets, portrait otherwise
        if (ClientCommonApplication.getInstance().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        Log.d(TAG, "DialogActivity:onNewIntent");
        // Stores the new intent so later getIntent calls return it rather than the launching
        // intent.
        setIntent(i);

        processIntent(i);
    }

    @Override
    protected void onResume(){
    	super.onResume();
        // Each return to the foreground re-shows hidden dialogs, or finishes when none are
        // tracked.
        finishIfNeeded();
    }

    private void processIntent(Intent i) {
        String action = i.getAction();

        // An alert without a type, and any other or null action, show nothing and fall through to
        // finishIfNeeded, which finishes when nothing is tracked.
        if (ACTION_SHOW_ALERT_DIALOG.equalsIgnoreCase(action)) {
            final String dialogType = i.getStringExtra(EXTRA_DIALOG_TYPE);
            if (!TextUtils.isEmpty(dialogType)) {
                createAlertDialog(dialogType);
            } else {
                finishIfNeeded();
            }
        } else if (ACTION_SHOW_RING_SPLASH_DIALOG.equalsIgnoreCase(action)) {
            final String name = i.getStringExtra(EXTRA_RING_SPLASH_NAME);
            final String number = i.getStringExtra(EXTRA_RING_SPLASH_NUMBER);
            createRingSplashDialog(name, number);
        } else {
            finishIfNeeded();
        }
    }

	/**
     * Cleanup a previously displayed dialog
     * @param from a dialog type identifier
     * @param dialog the dialog object
     */
    private void clean(String from, DialogInterface dialog) {
        // The entry is removed first so finishIfNeeded below no longer counts this dialog.
        dialogs.remove(from);
        try {
            // An IllegalArgumentException from dismiss is ignored so that the finish check still
            // runs.
            dialog.dismiss();
        } catch (IllegalArgumentException e) {}
        finishIfNeeded();
    }

	private void finishIfNeeded() {
		// Finishes when the map is empty or every entry maps to null; otherwise each tracked
		// dialog that is not showing is shown again and the activity stays.
		if (dialogs.isEmpty()) {
			finish();
		} else {
			boolean hasShownDialog = false;
			Iterator<String> it = dialogs.keySet().iterator();
			while (it.hasNext()) {
				String lastKey = it.next();
                ThemedAlertDialog lastDialog = dialogs.get(lastKey);
				if (lastDialog != null) {
					hasShownDialog = true;
					// Show again any pending dialog that is not currently showing
					if (!lastDialog.isShowing()) {
						lastDialog.show();
					}
				}
			}
			if (!hasShownDialog) {
				finish();
			}
		}
	}

    @Override
    protected void onDestroy(){
        Log.d(TAG, "DialogActivity:onDestroy");

        // Only showing dialogs are dismissed, then the shared map is cleared so no tracked entry
        // outlives this activity.
        Collection<ThemedAlertDialog> dialogValues = dialogs.values();
        for (ThemedAlertDialog dialog : dialogValues) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        super.onDestroy();
    }

    private void createAlertDialog(final String dialogType) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

        String s;

        // Anywhere reminder: title and message take the feature name as a format argument; if
        // formatting throws, the unformatted string is used instead.
        if (dialogType.equals(ANYWHERE_DIALOG)) {
            try {
                s = getString(R.string.broadworks_anywhere_reminder_title, getString(R.string.callsettings_broadworks_anywhere));
            }catch (Exception e) {
                s = getString(R.string.broadworks_anywhere_reminder_title);
            }

            builder.setTitle(s);

        try {
            s = getString(R.string.broadworks_anywhere_reminder, getString(R.string.callsettings_broadworks_anywhere));
        } catch (Exception e) {
            s = getString(R.string.broadworks_anywhere_reminder);
        }

            builder.setMessage(s);
        } else if (dialogType.equals(EMERGENCY_DIALOG)) {
            builder.setMessage(R.string.emergency_warning_text_short)
                    .setTitle(R.string.emergency_warning_title);
        } else if (dialogType.equals(WELCOME_DIALOG)) {
            builder.setMessage(R.string.welcome_text_short)
                    .setTitle(R.string.welcome_title);
        } else if (dialogType.equals(WIFI_DIALOG)) {
            // The Wi-Fi dialog has a message but no title.
            builder.setMessage(R.string.wifi_text_short);
        }

        // Every type except Wi-Fi gets a single OK button that only cleans up, and an unknown type
        // yields a dialog with just that button. The Wi-Fi dialog instead offers to continue a
        // stored emergency call.
        if (!dialogType.equals(WIFI_DIALOG)) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    clean(dialogType, dialog);
                }
            });
        } else {
            builder.setPositiveButton(R.string.wifi_btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The stored number is cleared before dialing so it is used at most once, and
                    // this call skips the emergency check.
                    String lastEmergencyNumber = ClientCommonApplication.getInstance().getLastEmergencyNumber();
                    if (!TextUtils.isEmpty(lastEmergencyNumber)) {
                        ClientCommonApplication.getInstance().setLastEmergencyNumber(null);
                        new CallHelper(DialogActivity.this).makeVoIPCallBypassEmergencyCheck(lastEmergencyNumber);
                    }

                    clean(dialogType, dialog);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining or cancelling drops the stored emergency number without calling.
                    ClientCommonApplication.getInstance().setLastEmergencyNumber(null);
                    clean(dialogType, dialog);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ClientCommonApplication.getInstance().setLastEmergencyNumber(null);
                    clean(dialogType, dialog);
                }
            });
        }

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
        // A second dialog of the same type replaces the earlier entry in the map.
        dialogs.put(dialogType, dialog);
    }

    /**
     * Construct the Ring Splash Dialog with a delayed clean up task,
     * the dialog will run 1.5 seconds and then disapper again
     *
     * @param name name to display for the caller
     * @param number of the remote user
     */
    private void createRingSplashDialog(String name, final String number) {
        // Create a full wake lock for displaying the ring splash screen
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

        // Acquired below with a 1500 ms timeout, so it releases itself; ON_AFTER_RELEASE keeps the
        // screen on a little longer after release.
        final PowerManager.WakeLock fullLock;

        fullLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
        // Allow this window to be shown above the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        View dlgView = createRingSplashView();

        // Now create our actual dialog
        final ThemedAlertDialog ringSplashDialog = createRingSplashDialog(dlgView);

        // Filled in before the dialog is registered and shown; the caller number is also its map
        // key, so a second splash for the same number replaces the entry.
        populateDialog(name, number, dlgView);

        // Save this dialog so that we can mark it 'clean' later on
        dialogs.put(number, ringSplashDialog);

        // Ringtone and vibration run on their own thread for the same 1.5 seconds as the splash.
        handleRingtone();
        // Lock the screen on
        fullLock.acquire(1500);
        // Show the ring splash dialog
        ringSplashDialog.show();

        // Create a new thread which will remove this dialog from the screen
        // after 1.5 seconds.
        new Thread(){
            @Override
            public void run(){
                try {
                    // Waits off the UI thread; an interrupt only ends the wait early.
                    sleep(1500);
                } catch (InterruptedException e) {
                }
                // clean changes the map and the dialog, so it is posted to the UI thread.
                runOnUiThread(new Runnable(){
                    public void run(){
                        // Clean up the dialog and exit if needed
                        clean(number, ringSplashDialog);
                    }
                });
            }
        }.start();
    }

    private void handleRingtone() {
        new Thread() {
            @Override
            public void run() {
                Vibration vibration = new Vibration(DialogActivity.this);

                MediaPlayer ringtoneMediaPlayer =
                        CallTonePlayer.getRingToneTypePhone(DialogActivity.this);

                final SipCallManager sipCallManager =
                        ClientCommonApplication.getInstance().getSipCallManager();

                AudioManager mAudioManager =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // Rings only when no other call is ringing or in progress; vibration runs either
                // way.
                boolean shouldRing = !sipCallManager.hasRingingCall() &&
                        !sipCallManager.isCurrentlyCalling();

                if (shouldRing) {
                    Log.d(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
                    try {
                        ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                        ringtoneMediaPlayer.prepare();
                        // Speakerphone is switched on for the ringtone and switched off again only
                        // if the tone is still playing at the end.
                        mAudioManager.setSpeakerphoneOn(true);
                        ringtoneMediaPlayer.start();
                    } catch (Exception e) {
                        Log.e(TAG, "Cannot play ringtone", e);
                    }
                }

                vibration.initVibration();

                try {
                    // Matches the splash's 1.5 second lifetime.
                    sleep(1500);
                } catch (InterruptedException e) {
                }

                vibration.cancelVibrate();

                if (shouldRing && ringtoneMediaPlayer.isPlaying()) {
                    ringtoneMediaPlayer.stop();
                    mAudioManager.setSpeakerphoneOn(false);
                }
            }
        }.start();
    }

    private View createRingSplashView() {
        LayoutInflater flater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = flater.inflate(R.layout.incoming_call, null);

        // Phones in landscape lay the call area out horizontally; tablets keep the layout's
        // orientation.
        if(!ClientCommonApplication.getInstance().isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout)view.findViewById(R.id.incomingcall_call_layout)).setOrientation(LinearLayout.HORIZONTAL);
        }
        return view;
    }

    private ThemedAlertDialog createRingSplashDialog(View contentView) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        // Uses the incoming-call theme with the inflated incoming_call view as the whole content.
        builder.setThemeIncoming().setContentView(contentView);
        return builder.build();
    }

    /**
     * Populate the dialog view with information to be shown
     *
     * @param name name to display for the caller
     * @param number of the remote user
     * @param dlgView The View for the dialogs' content
     */
    private void populateDialog(String name, String number, View dlgView) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        ImageView avatarImageView = (ImageView) dlgView.findViewById(R.id.incoming_call_avatar);

        // Prefers the XMPP avatar when the number maps to a known JID; otherwise uses the contact
        // avatar for the number, with initials taken from the display name.
        CallControllerBusinessLogic.JidInitials jidInitials = app.getCallControllerBusinessLogic().getJidForNumber(number);

        if (jidInitials != null) {
            app.getXmppAvatarManager().displayProfileImage(jidInitials.getJid(),
                    avatarImageView,
                    jidInitials.getInitials());
        } else {
            app.getContactAvatarManager().displayProfileImage(
                    number,
                    avatarImageView,
                    ContactUtils.getInitials(name)
            );
        }

        TextView nameTextView = (TextView) dlgView.findViewById(R.id.incoming_call_name);
        nameTextView.setText(name);

        TextView numberTextView = (TextView) dlgView.findViewById(R.id.incoming_call_number);
        numberTextView.setText(number);

        TextView callTextView = (TextView) dlgView.findViewById(R.id.incoming_call_text);
        callTextView.setText(R.string.incoming_call);

        RelativeLayout answerAudioCallsLayout =
                (RelativeLayout) dlgView.findViewById(R.id.audio_call_answer_layout);

        final ImageView answerAudioCallsButton =
                (ImageView) answerAudioCallsLayout.findViewById(R.id.incoming_call_button_image);
        answerAudioCallsButton.setImageResource(R.drawable.incomingcall_voice);

        final TextView answerAudioCallsText =
                (TextView) answerAudioCallsLayout.findViewById(R.id.incoming_call_button_text);
        answerAudioCallsText.setText(R.string.accept);

        // Hide the video call answer option
        RelativeLayout answerVideoCallsLayout =
                (RelativeLayout) dlgView.findViewById(R.id.video_call_answer_layout);

        // INVISIBLE keeps the video control's space in the layout, unlike GONE.
        answerVideoCallsLayout.setVisibility(View.INVISIBLE);
    }
}
