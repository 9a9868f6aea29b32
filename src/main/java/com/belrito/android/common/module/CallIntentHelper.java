package com.belrito.android.common.module;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

/**
 * Brings the call screen (MainActivity) to the front for a call, from any thread or
 * from a context that is not an activity.
 */
public class CallIntentHelper {

    private static final String TAG = Log.getTagClient(CallIntentHelper.class);

    private final Context context;

    public CallIntentHelper(Context context) {
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    /** Shows the SIP call with this id (or, for -1, clears the calling notification). */
    public void sendCallIntent(int callId) {
        Intent intent = createIntent(CommunicationActivity.ACTION_VOICE_CALL);
        intent.putExtra("EXTRA_CALL_ID", callId);
        start(intent);
    }

    /** Shows the SIP call the user picked in the list of current calls. */
    public void sendCallSelectedIntent(int callId) {
        Intent intent = createIntent(CommunicationActivity.ACTION_VOICE_CALL_SELECTED);
        intent.putExtra("EXTRA_CALL_ID", callId);
        start(intent);
    }

    /** Announces a new call of the line on another device (Xsi), to be shown as a waiting call. */
    public void sendXsiCallIntent(String callId, String name, String address) {
        Intent intent = createIntent(CommunicationActivity.ACTION_XSI_CALL);
        ArrayList<String> values = new ArrayList<String>();
        values.add(callId);
        values.add(name);
        values.add(address);
        intent.putStringArrayListExtra(XsiCallManager.CALL_INFO_EXTRA, values);
        start(intent);
    }

    private Intent createIntent(String action) {
        Intent intent = IntentUtils.createSingleTopActivityIntent(context, MainActivity.class);
        intent.setAction(action);
        return intent;
    }

    private void start(Intent intent) {
        Log.d(TAG, "start " + intent.getAction());
        context.startActivity(intent);
    }
}
