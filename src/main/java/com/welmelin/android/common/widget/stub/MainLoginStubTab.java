/*
 * Drives the sign-in tab. It fills the username and password fields from the shared
 * SigningUserInfo and keeps the sign-in button enabled only while both fields hold text. It checks
 * the username before passing the credentials on to the StubEventListener. Text watchers link the
 * fields: editing the username clears the password and the remember-password box, and emptying the
 * password turns the show-password toggle back on. On a valid click the typed values are written
 * back into the SigningUserInfo and passed on through onStartLogin.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MainLoginStubTab extends StubTabBase implements View.OnClickListener {
    protected EditText usernameEdit;
    protected EditText passwordEdit;
    protected CheckBox rememberpwd;
    protected CheckBox showPwd;
    private Button btnNext;
    private ImageView settings_button;

    /**
     * Any username edit empties the password and unchecks remember-password. Emptying the password
     * then fires the password watcher, which disables the sign-in button.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            passwordEdit.setText("");
            rememberpwd.setChecked(false);
        }
    };

    public MainLoginStubTab(Activity activity, ViewStub vsTab, SigningUserInfo currentUserInfo, StubEventListener listener) {
        super(activity, vsTab, currentUserInfo, listener);

        initTab();
    }

    public void initData() {

    }

    /**
     * Switches between plain and masked text, then moves the cursor back to the end of the current
     * text.
     */
    private void showPassword(boolean show) {
        if (show) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordEdit.setSelection(passwordEdit.getText().toString().length());
    }

    @Override
    public int getStubTabType() {
        // 0 is also the tab value that ServerUrlLoginStubTab passes to onSwitchTab when the server
        // address has been accepted.
        return 0;
    }

    private void initTab() {
        usernameEdit = (EditText) mainView.findViewById(R.id.username);
        String username = currentUserInfo.getAccount();
        String defaultDomain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
        if (!TextUtils.isEmpty(defaultDomain) && !TextUtils.isEmpty(username) && username.contains(defaultDomain)) {
            username = username.replace("@" + defaultDomain, "");
        }
        usernameEdit.setText(username);
        // The watcher is added after setText, so filling in the stored username does not clear the
        // stored password.
        usernameEdit.addTextChangedListener(textWatcher);
        usernameEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        passwordEdit = (EditText) mainView.findViewById(R.id.password);
        passwordEdit.setTypeface(usernameEdit.getTypeface());
        // The password is set before its watcher is registered, because that watcher reads
        // showPwd, which is looked up only further down.
        passwordEdit.setText(currentUserInfo.getPassword());
        passwordEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSignInButton();
                if (StringUtils.isEmpty(s.toString())) {
                    showPwd.setFocusable(true);
                    showPwd.setEnabled(true);
                }
            }
        });
        settings_button = (ImageView) mainView.findViewById(R.id.settings_button);
        settings_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PreferencesActivity.class);
                activity.startActivity(intent);
            }
        });
        String passLink = activity.getString(R.string.forgotpasswordlink);
        if (!TextUtils.isEmpty(passLink)) {
            // URL gets a 'lang' parameter with the language currently selected in the app
            String passTitle = activity.getString(R.string.forgot_my_password);
            if (TextUtils.isEmpty(passTitle)) {
                passTitle = passLink;
            }
            // The language from preferences is added as a query parameter, so the link resource
            // must not already contain a '?' for the result to hold a single query string.
            passLink += "?lang=" + UCSharedPreference.getLanguage();
            TextView forgotPwd = (TextView) mainView.findViewById(R.id.forgotpwd);
            forgotPwd.setVisibility(View.VISIBLE);
            forgotPwd.setClickable(true);
            forgotPwd.setMovementMethod(LinkMovementMethod.getInstance());
            forgotPwd.setHighlightColor(Color.TRANSPARENT);
            // Html.fromHtml turns the anchor into a link span that LinkMovementMethod makes
            // tappable; the transparent highlight hides the selection colour on tap. If the title
            // string is empty, the URL itself is shown as the link text.
            forgotPwd.setText(Html.fromHtml(
                    "<a href=\"" + passLink + "\">" + passTitle
                            + "</a>"));
        }
        showPwd = (CheckBox) mainView.findViewById(R.id.showpwd);
        showPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPassword(showPwd.isChecked());
            }
        });

        // The show-password toggle starts enabled only when the password field is empty, so a
        // password loaded from saved info cannot be shown in plain text. The password watcher
        // re-enables it once the field becomes empty, and nothing disables it again.
        boolean showPwdEnabled = StringUtils.isEmpty(passwordEdit.getText().toString());
        showPwd.setEnabled(showPwdEnabled);
        showPwd.setFocusable(showPwdEnabled);

        showPwd.setChecked(false);
        showPassword(false);
        TextView tv_version = (TextView) mainView.findViewById(R.id.tv_version);
        if (tv_version != null) {
            tv_version.setText(ApplicationVersion.getApplicationVersion(mainView.getContext()));
        }


        btnNext = (Button) mainView.findViewById(R.id.signin);
        btnNext.setText(R.string.sign_in);
        btnNext.setOnClickListener(this);
        // The button state is set once here; after that only the password watcher refreshes it,
        // and the username watcher reaches it by clearing the password.
        updateSignInButton();
        rememberpwd = (CheckBox) mainView.findViewById(R.id.rememberpwd);
        // When the build property is off, the box is hidden but its checked state is still read by
        // onLoginButtonClick.
        if (UCBuildTimeProperties.REMEMBER_PASSWORD) {
            initRememberPassword();
        } else {
            rememberpwd.setVisibility(View.GONE);
        }
    }

    private void initRememberPassword() {
        rememberpwd.setText(R.string.remember_my_password);
        rememberpwd.setChecked(currentUserInfo.getRememberPassword());
    }

    @Override
    public void onClick(View v) {
        if (btnNext == v) {
            onLoginButtonClick();
        }
    }

    /**
     * Checks run in this order: network, empty fields, domain completion, length and '*', then '@'
     * count and slashes. Every failure except empty fields shows a toast and stops the login.
     */
    private void onLoginButtonClick(){
        //Check connection
        if (!ClientCommonApplication.getInstance().getConnectionManager().hasNetworkConnectivity()) {
            Toast.makeText(activity, R.string.check_network_settings,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String phonenumber = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();

        // Empty fields end the click silently, without a toast.
        if (TextUtils.isEmpty(phonenumber) || TextUtils.isEmpty(password)) {
            return;
        }

        // adding default domain if username text doesn't contain '@'
        if (!phonenumber.contains("@")) {
            String defaultSettingsDomain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
            if (!TextUtils.isEmpty(defaultSettingsDomain)) {
                phonenumber = phonenumber + "@" + defaultSettingsDomain;
            }
        }

        // The 161-character limit is checked after the domain has been appended, so it counts the
        // full account.
        if (phonenumber.length() > 161 || phonenumber.contains("*")) {
            Toast.makeText(activity, R.string.username_input_check,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // reject user ids with more than one '@'
        int index_first = phonenumber.indexOf('@');
        int index_last = phonenumber.lastIndexOf('@');

        if (index_first != index_last || phonenumber.contains("/") || phonenumber.contains("\\")) {
            Toast.makeText(activity, R.string.username_input_check,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        startLogin(phonenumber, password, rememberpwd.isChecked());
    }

    /**
     * The values are written into the shared info object before the listener is called, so
     * onStartLogin sees them; the account arrives trimmed, the password untouched.
     */
    private void startLogin(String account, String password, boolean isRememberPwdChecked) {
        currentUserInfo.setAccount(account);
        currentUserInfo.setPassword(password);
        currentUserInfo.setRememberPassword(isRememberPwdChecked);
        ContextUtils.hideSoftInput(activity, usernameEdit);
        listener.onStartLogin(currentUserInfo);
    }

    /**
     * Enabled only when the trimmed username and the untrimmed password are both non-empty, so a
     * password of only spaces still enables the button.
     */
    private void updateSignInButton() {
        boolean enabled = true;
        String phonenumber = usernameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(phonenumber)) {
            enabled = false;
        }
        btnNext.setEnabled(enabled);
    }

}
