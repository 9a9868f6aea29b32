/*
 * A single callback that receives a session id and the chosen buddies as strings.
 */
package com.belrito.android.common.listener;

import java.util.ArrayList;

public interface GroupChatChooserListener {
    void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies);
}
