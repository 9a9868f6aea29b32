package com.belrito.android.common.adapter;

/**
 * An ACD state of the call center agent: its Xsi value (tag), its name and
 * the text that explains it.
 */
public class CallCenterStatusItem {

    private final String tag;
    private final int statusTextId;
    private final int statusDescriptionId;

    public CallCenterStatusItem(String tag, int statusTextId, int statusDescriptionId) {
        this.tag = tag;
        this.statusTextId = statusTextId;
        this.statusDescriptionId = statusDescriptionId;
    }

    public String getTag() {
        return tag;
    }

    public int getStatusTextId() {
        return statusTextId;
    }

    public int getStatusDescritionId() {
        return statusDescriptionId;
    }
}
