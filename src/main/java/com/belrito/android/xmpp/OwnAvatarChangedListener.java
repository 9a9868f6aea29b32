/*
 * Single callback telling that the user's own avatar changed.
 */
package com.belrito.android.xmpp;

public interface OwnAvatarChangedListener {
    void onAvatarChanged();
}
