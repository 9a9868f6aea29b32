/*
 * Single callback telling that the user's own presence changed.
 */
package com.belrito.android.xmpp;

public interface OwnPresenceChangedListener {
    void onPresenceChanged();
}
