package com.belrito.android.common.adapter;

/**
 * One value of a spinner-like choice dialog; the current value is checked.
 */
public class SpinnerListItem {

    private final String text;
    private boolean checked;

    public SpinnerListItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
