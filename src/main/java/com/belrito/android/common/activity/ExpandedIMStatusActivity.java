/*
 * Reads a contact's name and presence text from the launching intent and shows them by putting an
 * ExpandedIMStatusFragment into the activity's content view.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.ExpandedIMStatusFragment;

/**
 * Shows a contact's whole presence message. ViewContactFragment puts the
 * TextView texts (CharSequence) under "extra_contact_name" and
 * "extra_contact_status".
 */
public class ExpandedIMStatusActivity extends ActivityBase {

    public static final String EXTRA_CONTACT_NAME = "extra_contact_name";
    public static final String EXTRA_CONTACT_STATUS = "extra_contact_status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extras are read as CharSequence because the sender passes TextView text, which may
        // carry styling. A missing extra yields null.
        CharSequence name = getIntent().getCharSequenceExtra(EXTRA_CONTACT_NAME);
        CharSequence status = getIntent().getCharSequenceExtra(EXTRA_CONTACT_STATUS);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // toString drops any span styling. A null extra is passed on as null rather than being
        // turned into the text "null".
        ft.replace(android.R.id.content, ExpandedIMStatusFragment.newInstance(
                name != null ? name.toString() : null, status != null ? status.toString() : null));
        ft.commit();
    }
}
