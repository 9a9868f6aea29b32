package com.welmelin.android.common.widget;

import android.view.View;

/**
 * What LoginActivity asks of its login window.
 */
public interface ILoginWindowAdapter {

    /** @return the view to set as the activity content */
    View getView();

    /**
     * Each of these two switches the window to the named page.
     */
    void showSignOutPage();

    void showLoginPage();

    /** Called when the orientation changed. */
    void changeLoginView();

    /** @return true if the back navigation may proceed */
    boolean onBeforeGoBack();
}
