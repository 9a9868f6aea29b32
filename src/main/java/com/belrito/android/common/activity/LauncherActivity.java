/*
 * Gatekeeps app entry and routes each launch intent to the right place. onCreate first checks that
 * native libraries are loaded, that the device is not rooted when the build forbids it, and that
 * FIPS is loaded; on any failure it shows a toast and finishes. Otherwise, and again on each new
 * intent, startNeededActivity dispatches: login when signed out, a voice call by id, accepting or
 * declining a pending guest over XMPP, or else MainActivity. The activity finishes straight after
 * routing, and the lifecycle callbacks report state changes to the application.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.RootingUtils;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class LauncherActivity extends Activity {
    private static final String TAG = Log.getTagClient(LauncherActivity.class);
    /** The alias of this activity that only the app's own pending-guest notification can start (not exported). */
    public static final String PENDING_GUEST_ACTIONS = "com.belrito.android.common.activity.PendingGuestActions";
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + toString());
        super.onCreate(savedInstanceState);

        // The checks run in order and the first failure wins, so a rooted device with unloaded
        // libraries gets the generic incompatibility message.
        if (!ClientCommonApplication.areLibsLoaded()) {
            Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (UCBuildTimeProperties.SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE && RootingUtils.isPhoneRooted()) {
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (!ClientCommonApplication.isFipsLoaded()) {
            Toast.makeText(this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
       	requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();

        startNeededActivity(intent);
        // Finishing here keeps this activity out of the back stack once the target screen is
        // started.
        finish();
    }
    
	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged(); 
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityResume();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent is routed directly, without replacing the one returned by getIntent().
        startNeededActivity(intent);
        finish();
    }

    private void startNeededActivity(Intent intent) {
        if (!app.isLoggedIn()) {
        	LoginActivity.startLoginActivity(this);
        } else if ("action_voice_call".equals(intent.getAction())) {
            // A missing EXTRA_CALL_ID arrives here as -1.
            ClientCommonApplication.getInstance().getCallIntentHelper().sendCallIntent(intent.getIntExtra("EXTRA_CALL_ID", -1));
        } else if ("ACTION_ACCEPT_PENDING_GUEST".equals(intent.getAction())
                && PENDING_GUEST_ACTIONS.equals(intent.getComponent().getClassName())) {
        	acceptPendingGuest(intent);
        	startMainActivity(intent);
        } else if ("ACTION_DECLINE_PENDING_GUEST".equals(intent.getAction())
                && PENDING_GUEST_ACTIONS.equals(intent.getComponent().getClassName())) {
        	// Declining shows no screen; the activity just finishes.
        	declinePendingGuest(intent);
        } else {
        	startMainActivity(intent);
        }
    }

	private void startMainActivity(Intent intent) {
			Intent n = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
			if (intent != null) {
				// Copying extras and action lets MainActivity handle the same request that reached
				// the launcher.
				n.putExtras(intent);
				n.setAction(intent.getAction());
			}
			startActivity(n);
	}
	
	private void declinePendingGuest(final Intent intent) {
		// The extra is cast to GuestIQ, so it must hold that type.
		GuestIQ guestIQ = (GuestIQ) (intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ"));
        ClientCommonApplication.getInstance().getXmppManager().rejectRoomGuestClientRequest(guestIQ);
	}

	private void acceptPendingGuest(Intent intent) {
        GuestIQ guestIQ = (GuestIQ) (intent.getSerializableExtra("EXTRA_PENDING_GUEST_IQ"));
        ClientCommonApplication.getInstance().getXmppManager().acceptRoomGuestClientRequest(guestIQ);
	}

}
