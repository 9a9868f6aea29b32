package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.AboutFragment;

/**
 * The About screen: version, build, copyright and the legal documents.
 */
public class AboutActivity extends ActivityBase {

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
        AboutFragment fragment = new AboutFragment();
        ft.replace(android.R.id.content, fragment);
        ft.commit();
    }
}
