/*
 * Opens the contact group screen, but only while the application reports an XMPP connection;
 * otherwise it shows a connection-lost toast and backs out. With a connection, it reads an
 * optional group id and member list from the intent extras. It then builds either a fragment for
 * that group or a default one.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.belrito.android.common.fragments.ContactsGroupFragment;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Activity displayed for manage contact group.
 */
public class ContactGroupActivity extends ActivityBase {

    /**
     * Extra keys: an int group id and an Integer list of buddies already in the group.
     */
    public static final String GROUP_ID_EXTRA = "GROUP_ID_EXTRA";
    public static final String IN_GROUP_BUDDIES = "IN_GROUP_BUDDIES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            // Contact group requires XMPP connection.

            // Display a toast message with 'connection lost' message.
            Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            // Go 'back'.
            onBackPressed();
            // Returning here keeps any fragment from being attached after backing out.
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Bundle bundle = getIntent().getExtras();
        ContactsGroupFragment fragment;

        if (bundle != null) {
            // -101 marks a missing id; any other value, including zero or other negatives, selects
            // the group constructor, even when the buddy list is null.
            int groupId = bundle.getInt(GROUP_ID_EXTRA, -101);
            ArrayList<Integer> buddiesInGroup = bundle.getIntegerArrayList(IN_GROUP_BUDDIES);

            if (groupId != -101) {
                fragment = new ContactsGroupFragment(groupId, buddiesInGroup);

            } else {
                fragment = new ContactsGroupFragment();
            }
        } else {
            fragment = new ContactsGroupFragment();
        }

        ft.replace(android.R.id.content, fragment);
        ft.commit();

    }

}
