package com.belrito.android.common.adapter;

/**
 * One choice of a single-choice list: a tag (the value sent to the server)
 * and the text resource shown for it.
 */
public class CheckedListItem {

    private final String tag;
    private final int textResId;
    private boolean checked;

    public CheckedListItem(String tag, int textResId) {
        this.tag = tag;
        this.textResId = textResId;
    }

    public String getTag() {
        return tag;
    }

    public int getTextResId() {
        return textResId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
