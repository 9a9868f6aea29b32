/*
 * Shows one progress message on the login window's stub tab, chosen by the type passed to
 * setStubTabType. It offers a cancel button only while signing in a session that has no restore
 * info. A click on cancel reaches the listener as onCancelLogin only while the current type is 4,
 * signing in.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;

import org.belrito.android.R;

/**
 * The progress tab of the login window: signing in (4), signing out (5) or
 * cancelling the sign-in (6). While signing in the user may cancel.
 */
public class LoginSpinnerStubTab extends StubTabBase implements View.OnClickListener {
    /**
     * Starts as 4, signing in; button visibility is set only in setStubTabType, so until that
     * first call the button keeps its layout setting.
     */
    private int stubTabType = 4;
    private final TextView statusText;
    private final Button cancelButton;

    public LoginSpinnerStubTab(Activity activity, ViewStub vsTab, SigningUserInfo currentUserInfo,
            StubEventListener listener) {
        super(activity, vsTab, currentUserInfo, listener);
        // The base class inflates mainView only when the stub has a layout of its own, which this
        // tab relies on.
        statusText = (TextView) mainView.findViewById(R.id.signing_status);
        cancelButton = (Button) mainView.findViewById(R.id.signing_cancel);
        cancelButton.setOnClickListener(this);
    }

    public void setStubTabType(int type) {
        stubTabType = type;
        // Any type other than 5 or 6, unknown values included, shows the signing-in text.
        if (type == 5) {
            statusText.setText(R.string.signing_out);
        } else if (type == 6) {
            statusText.setText(R.string.cancelling_sign_in);
        } else {
            statusText.setText(R.string.signing_in);
        }
        // a restored session cannot be cancelled (see LoginWindow.onBeforeGoBack)
        cancelButton.setVisibility(type == 4 && !UCSharedPreference.hasRestoreInfo() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // The type is checked again on click, so a click that arrives after a switch to 5 or 6
        // does nothing.
        if (stubTabType == 4) {
            listener.onCancelLogin();
        }
    }

    @Override
    public int getStubTabType() {
        return stubTabType;
    }
}
