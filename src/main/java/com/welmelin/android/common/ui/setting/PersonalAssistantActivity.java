package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityBase;

/**
 * Screen of the BroadWorks Personal Assistant; the fragment shows its
 * "until" page (UntilFragment) in its own child back stack.
 */
public class PersonalAssistantActivity extends ActivityBase {

    private PersonalAssitantFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragment = new PersonalAssitantFragment();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // leave the until page first
        if (fragment == null || !fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
