/*
 * Asks for the server address as soon as the tab is created, with the stored address and actions
 * path filled in. A valid answer is saved to shared preferences and the listener is asked to
 * switch to tab 0. Cancelling asks the listener to exit the app.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewStub;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.welmelin.android.common.widget.InputDialogBuilder;

import org.belrito.android.R;

public class ServerUrlLoginStubTab extends StubTabBase {

    public ServerUrlLoginStubTab(Activity activity, ViewStub vsTab,
            SigningUserInfo currentUserInfo, StubEventListener listener) {
        super(activity, vsTab, currentUserInfo, listener);

        showUrlInputDialog();
    }

    private void showUrlInputDialog() {
        final InputDialogBuilder inputDialog = new InputDialogBuilder(activity,
                R.string.server_address_capital);
        String xsiURL = UCSharedPreference.getXsiURL();
        inputDialog.setText(xsiURL);
        inputDialog.setHint(activity.getString(R.string.server_address));

        String xsiActionsPathFromPreferences = UCSharedPreference.getXsiActionsPathFromSharedPreferences();
        inputDialog.setXsiActionsPath(xsiActionsPathFromPreferences);

        boolean hasHardcodedXsiActionsPath = UCSharedPreference.hasHardcodedXsiActionsPath();
        inputDialog.hideAdvancedLogin(hasHardcodedXsiActionsPath);
        inputDialog.hideAdvancedLogin(true);

        inputDialog.setOnInputDialogEventListener(
                new InputDialogBuilder.OnInputDialogEventListener() {

            @Override
            public void onInputOK(String rootURL, String xsiActionsPath) {
                // An empty or invalid trimmed address shows a toast and reopens the same dialog,
                // so the prompt repeats until a valid address is entered or the dialog is
                // cancelled.
                String s = rootURL.trim();
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(activity, R.string.please_input_server_url,
                            Toast.LENGTH_SHORT).show();
                    inputDialog.showDialog();
                } else if (!XsiRequestManager.isValidURL(s)) {
                    Toast.makeText(activity, R.string.invalidcontactname,
                            Toast.LENGTH_SHORT).show();
                    inputDialog.showDialog();
                } else {
                    UCSharedPreference.setXsiURL(s);
                    // The actions path is stored, trimmed, only together with a valid URL.
                    UCSharedPreference.setXsiActionsPath(xsiActionsPath.trim());
                    doSwitchTab();
                }
            }

            @Override
            public void onInputCancel() {
                exitFromTheApp();
            }
        });

        // Any exception while showing the dialog is only logged, and the tab is then left with no
        // prompt on screen.
        try {
            inputDialog.showDialog();
        } catch (Exception e) {
            Log.e(Log.getTagClient(getClass()), "", e);
        }
    }

    private void doSwitchTab() {
        listener.onSwitchTab(this, 0, true);
    }

    private void exitFromTheApp() {
        listener.onExitApp();
    }

    @Override
    public int getStubTabType() {
        return 1;
    }
}
