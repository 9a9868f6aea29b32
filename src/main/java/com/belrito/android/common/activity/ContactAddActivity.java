/*
 * Shows the add-contact screen by placing a ContactAddFragment in the content container, with the
 * launching intent's extras as its arguments.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.ContactAddFragment;

/**
 * Activity displayed create/ add contact page.
 */
public class ContactAddActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        ContactAddFragment fragment = new ContactAddFragment();

        //Attach arguments to fragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            fragment.setArguments(args);
            ft.replace(android.R.id.content, fragment);
            ft.commit();
        }
    }
}
