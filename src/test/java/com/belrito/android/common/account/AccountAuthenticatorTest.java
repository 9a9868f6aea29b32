package com.belrito.android.common.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.belrito.android.common.activity.LoginActivity;

import org.belrito.android.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Adding an account of the application's type leads to the login page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountAuthenticatorTest {

    @Test
    public void addAccountOpensTheLoginPage() {
        Context ctx = RuntimeEnvironment.getApplication();

        // the system finds the authenticator through the manifest
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(
                new Intent("android.accounts.AccountAuthenticator"), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(AccountAuthenticatorService.class.getName(), services.get(0).serviceInfo.name);

        Bundle result = new AccountAuthenticator(ctx).addAccount(null, ctx.getString(R.string.account_type),
                null, null, null);
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LoginActivity.ACTION_LOGIN, intent.getAction());
    }
}
