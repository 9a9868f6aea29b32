package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

/**
 * One tab (page) of the login window, inflated lazily from its ViewStub.
 * Types: 0 main login, 1 server address, 4 signing in, 5 signing out,
 * 6 cancelling.
 */
public abstract class StubTabBase {
    protected Activity activity;
    protected View mainView;
    protected SigningUserInfo currentUserInfo;
    protected StubEventListener listener;

    public StubTabBase(Activity activity, ViewStub vsTab, SigningUserInfo currentUserInfo, StubEventListener listener) {
        this.activity = activity;
        this.currentUserInfo = currentUserInfo;
        this.listener = listener;
        // a tab without a layout of its own (the server address tab only shows a dialog) keeps its stub
        if (vsTab != null && vsTab.getLayoutResource() != 0) {
            mainView = vsTab.inflate();
        }
    }

    public abstract int getStubTabType();
}
