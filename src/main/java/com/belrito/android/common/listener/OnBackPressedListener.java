/*
 * A single back-press callback that returns a boolean to the code that invokes it.
 */
package com.belrito.android.common.listener;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
