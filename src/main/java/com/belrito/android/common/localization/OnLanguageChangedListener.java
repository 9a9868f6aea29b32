/*
 * A single callback with no arguments, onLanguageChanged, for a change of the language.
 */
package com.belrito.android.common.localization;

public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
