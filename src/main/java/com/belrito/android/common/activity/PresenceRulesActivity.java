/*
 * Shows a list of presence modes and, once one is picked, swaps in a configure fragment for that
 * mode. onPesenceSelected maps the mode string to a numeric presence id.
 * showPresenceRulesConfigureFragment passes the mode and id as arguments under EXTRA_MODE and
 * EXTRA_PRESENCE_ID. It also adds the step to the back stack, so Back returns to the list.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.fragments.PresenceRulesConfigureFragment;
import com.belrito.android.common.fragments.PresenceRulesListFragment;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;

public class PresenceRulesActivity extends ActivityBase implements PresenceRulesListFragment.OnPesenceSelectedListener  {
    
        public static final String EXTRA_MODE = "extra_mode";
        public static final String EXTRA_PRESENCE_ID = "extra_presence";
    
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                
                // Runs on every create, including recreation, and replaces whatever the content
                // view holds with a new list fragment.
                showPresenceRulesListFragment();
        }

        void showPresenceRulesListFragment() {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            PresenceRulesListFragment fragment = new PresenceRulesListFragment();
            ft.replace(android.R.id.content, fragment);
            ft.commit();
        }
        
        void showPresenceRulesConfigureFragment(String mode, int presenceID) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            PresenceRulesConfigureFragment fragment = new PresenceRulesConfigureFragment();
            Bundle args = new Bundle();
            // toString on a String returns the same value; a null mode throws here.
            args.putString(EXTRA_MODE, mode.toString());
            args.putInt(EXTRA_PRESENCE_ID, presenceID);
            fragment.setArguments(args);
        
            ft.replace(android.R.id.content, fragment);
            // The back stack entry is named after the configure fragment class; popping it
            // restores the list.
            ft.addToBackStack(PresenceRulesConfigureFragment.class.getName());
            ft.commit();
        }


        @Override
        public void onPesenceSelected(String mode) {
                // The default -1000 is also what offline and any unmatched mode get.
                int presenceID = -1000;
                
                // Comparison is by reference, so only the Modes constants themselves match; an
                // equal string built elsewhere falls through to -1000.
                if (mode == Modes.AVAILABLE) {
                    // Example: AVAILABLE gives 0 on a tablet and -10 on a phone.
                    if (ClientCommonApplication.getInstance().isTablet()) {
                        presenceID = 0;
                    } else {
                        presenceID = -10;
                    }
                } else if (mode == Modes.AWAY) {
                    presenceID = -30;
                } else if (mode == Modes.DND) {
                    presenceID = 100;
                } else if (mode == Modes.OFFLINE) {
                    presenceID = -1000;
                }
                
                showPresenceRulesConfigureFragment(mode, presenceID);
        }

        public static class Modes {
                public final static String OFFLINE = "offline";
                /**
                 * Mode strings come from Smack's Presence.Mode names; offline has its own literal.
                 */
                public final static String AVAILABLE = Presence.Mode.available.toString();
                public final static String AWAY = Presence.Mode.away.toString();
                public final static String DND = Presence.Mode.dnd.toString();
        }
}
