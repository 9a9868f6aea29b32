package com.belrito.xmpp.android.core;

import java.io.Serializable;

/** A BroadWorks custom presence rule: what to do with calls while in a presence state. */
public class CustomPresenceRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String presenceState;
    private String action;
    private String param;

    public String getPresenceState() {
        return presenceState;
    }

    public void setPresenceState(String presenceState) {
        this.presenceState = presenceState;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }
}
