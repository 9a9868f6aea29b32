/*
 * Callback onAddParticipantChooser, which hands the implementer the ChatBean it concerns.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

public interface AddParticipantsListener {
    void onAddParticipantChooser(ChatBean chatBean);
}
