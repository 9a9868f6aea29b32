/*
 * A single callback that receives the one chosen buddy as a string.
 */
package com.belrito.android.common.listener;

public interface SingleChatChooserListener {
    void onParticipantChosen(String buddy);
}
