// Stands in for the system's AccountManagerService, which Robolectric's ShadowAccountManager leaves out (it
// answers addAccount itself): like Android, addAccount finds the authenticator service the manifest declares
// for the account type, binds it, calls its authenticator and starts the activity it asks for.
package com.belrito.host;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(AccountManager.class)
public class ShadowAccountManagerHost extends ShadowAccountManager {

    private static final String ACTION = "android.accounts.AccountAuthenticator";

    /**
     * The callback and handler arguments are ignored here, so no callback ever runs, unlike
     * Android, which calls the callback once the result is in.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options, final Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        final Result result = new Result();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // the system holds ACCOUNT_MANAGER, which the authenticator's binder checks
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
            Intent bind = new Intent(ACTION).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA)) {
                if (!accountType.equals(typeOf(app, info))) {
                    continue;
                }
                Class<? extends Service> cls = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                Service service = Robolectric.buildService(cls, bind).create().get();
                IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(bind));
                authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(Bundle value) {
                        Intent intent = value.getParcelable(AccountManager.KEY_INTENT);
                        if (intent != null && activity != null) {
                            activity.startActivity(intent);
                        } else {
                            result.set(value, null);
                        }
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int code, String message) {
                        result.set(null, new AuthenticatorException(code + " " + message));
                    }
                }, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
                return result;
            }
            result.set(null, new AuthenticatorException("no authenticator for " + accountType));
        } catch (Exception e) {
            result.set(null, new AuthenticatorException(e));
        }
        return result;
    }

    private static String typeOf(Context app, ResolveInfo info) throws Exception {
        if (info.serviceInfo.metaData == null) {
            return null;
        }
        int xml = info.serviceInfo.metaData.getInt(ACTION);
        try (XmlResourceParser parser = app.getResources().getXml(xml)) {
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            int res = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "accountType", 0);
            return res != 0 ? app.getString(res)
                    : parser.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
        }
    }

    /** The answer the caller gets once the authenticator (or the activity it started) has given one. */
    private static final class Result implements AccountManagerFuture<Bundle> {
        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Bundle value;
        private volatile Exception error;

        void set(Bundle v, Exception e) {
            value = v;
            error = e;
            done.countDown();
        }

        /**
         * Cancelling never succeeds here and isCancelled stays false, unlike Android's future,
         * which can be cancelled.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }

        @Override
        public Bundle getResult() throws AuthenticatorException {
            // Waits at most 60 seconds and then throws AuthenticatorException, unlike Android,
            // where getResult() with no timeout waits until an answer comes.
            return getResult(60, TimeUnit.SECONDS);
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
            try {
                // A timeout throws AuthenticatorException here, whereas Android cancels the
                // request and throws OperationCanceledException.
                if (!done.await(timeout, unit)) {
                    throw new AuthenticatorException("no answer");
                }
            } catch (InterruptedException e) {
                throw new AuthenticatorException(e);
            }
            if (error != null) {
                throw error instanceof AuthenticatorException ? (AuthenticatorException) error
                        : new AuthenticatorException(error);
            }
            return value;
        }
    }
}
