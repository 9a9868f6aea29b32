/*
 * Hosts the call center screen: on every creation it puts a new CallCenterFragment into the
 * activity's content container.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.CallCenterFragment;

public class CallCenterActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFragment();
    }

    /**
     * Method invoked to attach new fragment object to current activity.
     */
    private void attachFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        CallCenterFragment fragment = new CallCenterFragment();
        // Replace removes any fragment already in the content container, so only this one is
        // shown.
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }
}
