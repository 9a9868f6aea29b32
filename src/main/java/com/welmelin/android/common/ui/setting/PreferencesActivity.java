package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import org.belrito.android.R;

/**
 * The application preferences, reachable from the login page and the drawer;
 * the settings the application keeps locally are the troubleshooting ones.
 */
public class PreferencesActivity extends TroubleshootingActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.preferences);
    }
}
