/*
 * Builds a form in code with four single-line fields and a save button, pre-filled from the bridge
 * data MyRoomDataManager holds. Saving needs a live XMPP connection. The trimmed values are read
 * on the UI thread and handed to updateMyRoomBridgeData on a new thread. The activity then closes
 * at once, without waiting for the write; its outcome shows only in the log.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.belrito.android.common.activity.ActivityBase;
import com.belrito.android.common.calls.MyRoomDataManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Screen where the user enters the call bridge of his own room (dial-in
 * number, conference id, moderator and security PIN). The bridge is kept in
 * the XMPP private storage through MyRoomDataManager; no Xsi request is made.
 */
public class MyRoomCallBridgeCredentialsActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = Log.getTagClient(MyRoomCallBridgeCredentialsActivity.class);

    private EditText dialEdit;
    private EditText confIdEdit;
    private EditText moderatorPinEdit;
    private EditText securityPinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.my_room_bridge_credentials);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, e.g. density 2.0 gives 32 px; the cast truncates fractions such
        // as 1.5 × 16 = 24 exactly, 1.33 × 16 = 21.28 → 21.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);

        dialEdit = addField(content, R.string.my_room_bridge_dial, InputType.TYPE_CLASS_PHONE);
        confIdEdit = addField(content, R.string.my_room_bridge_conference_id, InputType.TYPE_CLASS_PHONE);
        // The PIN fields use the number class with the password variation, so the digits are
        // masked while typing.
        moderatorPinEdit = addField(content, R.string.my_room_bridge_moderator_pin,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        securityPinEdit = addField(content, R.string.my_room_bridge_security_pin,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        Button save = new Button(this);
        save.setText(R.string.save);
        save.setOnClickListener(this);
        content.addView(save);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);

        // Pre-fill: null data leaves every field empty; a null bridge skips only the dial number,
        // while the other three fields are still set.
        MeetMeConferenceRoomData bridge = getMyRoomDataManager().getMyRoomBridgeData();
        if (bridge != null) {
            if (bridge.getBridge() != null) {
                dialEdit.setText(bridge.getBridge().getNumber());
            }
            confIdEdit.setText(bridge.getConferenceId());
            moderatorPinEdit.setText(bridge.getModeratorPin());
            securityPinEdit.setText(bridge.getSecurityPin());
        }
    }

    /**
     * Creates one full-width field and appends it to content, so the order of the addField calls
     * is the on-screen order; the hint text also serves as the content description for
     * accessibility.
     */
    private EditText addField(LinearLayout content, int hintResId, int inputType) {
        EditText edit = new EditText(this);
        edit.setHint(hintResId);
        edit.setContentDescription(getString(hintResId));
        edit.setInputType(inputType);
        edit.setSingleLine(true);
        content.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private MyRoomDataManager getMyRoomDataManager() {
        return ClientCommonApplication.getInstance().getMyRoomDataManager();
    }

    @Override
    public void onClick(View v) {
        // Without a connection nothing is saved and the screen stays open with the values the user
        // entered.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            return;
        }
        // The views are read here on the UI thread; the background thread only sees these final
        // strings, and empty fields are passed as empty strings.
        final String dial = dialEdit.getText().toString().trim();
        final String confId = confIdEdit.getText().toString().trim();
        final String moderatorPin = moderatorPinEdit.getText().toString().trim();
        final String securityPin = securityPinEdit.getText().toString().trim();
        // the private storage is written over the XMPP connection
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getMyRoomDataManager().updateMyRoomBridgeData(dial, confId, moderatorPin, securityPin);
                } catch (Exception e) {
                    Log.e(TAG, "updateMyRoomBridgeData failed", e);
                }
            }
        }).start();
        // finish runs right after the thread starts, so the screen closes whether the update later
        // succeeds or fails.
        finish();
    }
}
