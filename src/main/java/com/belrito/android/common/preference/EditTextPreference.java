package com.belrito.android.common.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * Text preference of the application's preference screens (the BroadWorks
 * Anywhere location number and description); it keeps its current text as
 * its summary.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        setSummary(TextUtils.isEmpty(text) ? "" : text);
    }
}
