package com.belrito.android.common.module;

import android.text.TextUtils;

/**
 * A request that arrived while the user could not answer it (a subscription request or a
 * room invitation), queued by BackgroundEventManager until it can be shown.
 * Two events are the same request when type, inviter and room match.
 */
public class BackgroundEvent {

    private int type;
    private String inviter;
    private String name;
    private String room;
    private String password;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BackgroundEvent)) {
            return false;
        }
        BackgroundEvent other = (BackgroundEvent) o;
        return type == other.type && TextUtils.equals(inviter, other.inviter) && TextUtils.equals(room, other.room);
    }

    @Override
    public int hashCode() {
        return type * 31 + (inviter == null ? 0 : inviter.hashCode());
    }
}
