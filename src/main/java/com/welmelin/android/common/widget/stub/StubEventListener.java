package com.welmelin.android.common.widget.stub;

/**
 * Events that the tabs (stubs) of the login window send to it.
 */
public interface StubEventListener {

    /**
     * sender is the tab asking for the switch, and newTab is the tab to show.
     */
    void onSwitchTab(StubTabBase sender, int newTab, boolean initLoad);

    void onExitApp();

    void onStartLogin(SigningUserInfo currentUserInfo);

    void onStartSignout();

    void onCancelLogin();
}
