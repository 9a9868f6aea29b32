package com.welmelin.android.common.ui.setting;

import android.os.Bundle;

import com.belrito.android.common.activity.ActivityBase;

/**
 * Screen of one BroadWorks Anywhere location; the extra "alertloc_tn" names
 * the location's number (none when a new location is added).
 */
public class BroadWorksAnywhereLocActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            attachFragment();
        }
    }

    /**
     * Method invoked to attach new fragment object to current activity.
     */
    private void attachFragment() {
        BroadWorksAnywhereLocFragment fragment = new BroadWorksAnywhereLocFragment();
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(BroadWorksAnywhereLocFragment.EXTRA_TELEPHONE_NUMBER)) {
            Bundle args = new Bundle();
            args.putString(BroadWorksAnywhereLocFragment.EXTRA_TELEPHONE_NUMBER,
                    extras.getString(BroadWorksAnywhereLocFragment.EXTRA_TELEPHONE_NUMBER));
            fragment.setArguments(args);
        }
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
