/*
 * Implements the Android account-authenticator callbacks for the app's account type. Adding an
 * account returns an intent for LoginActivity that carries the caller's response object, and the
 * system starts that screen. Auth token requests get an unsupported-operation error, and feature
 * queries always answer false. The only state is the Context used to build the login intent.
 */
package com.belrito.android.common.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.utils.Log;

/**
 * Authenticator of the application's account type (R.string.account_type).
 * Adding an account opens LoginActivity with ACTION_LOGIN; LoginActivity
 * answers the AccountAuthenticatorResponse once the user is signed in.
 * The password is kept by LoginActivity/UCSharedPreference, so no auth
 * tokens are issued here.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = Log.getTagClient(AccountAuthenticator.class);

    private final Context context;

    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        Log.d(TAG, "addAccount " + accountType);
        // The response object travels inside the intent so that LoginActivity can hand the result
        // back to the AccountManager caller; without it the caller would never get an answer.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setAction(LoginActivity.ACTION_LOGIN);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        // A result holding KEY_INTENT, and no account data, tells AccountManager that user
        // interaction is needed, so the framework launches this intent.
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        Bundle result = new Bundle();
        // The error goes back inside the result bundle under KEY_ERROR_CODE and KEY_ERROR_MESSAGE,
        // and AccountManager reports it to the caller of getAuthToken as a failure.
        result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
        result.putString(AccountManager.KEY_ERROR_MESSAGE, "auth tokens are not supported");
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // KEY_BOOLEAN_RESULT is false for any feature list, including an empty one, so no account
        // of this type ever matches a feature query.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }
}
