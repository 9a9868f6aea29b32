package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityBase;

/**
 * Screen of the BroadWorks Mobility settings.
 */
public class MobilitySettingsActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment();
    }

    /**
     * Method invoked to attach new fragment object to current activity.
     */
    private void attachFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, new MobilitySettingsFragment());
        ft.commit();
    }
}
