/*
 * Callback for custom presence rules: one method delivers the received rule list, the other
 * reports a failed upload.
 */
package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.CustomPresenceRule;
import java.util.ArrayList;

public interface CustomPresenceRulesListener {
    void onCustomPresenceRulesDataReceived(ArrayList<CustomPresenceRule> rules);
    void onCustomPresenceRulesDataUploadFailed();
}
