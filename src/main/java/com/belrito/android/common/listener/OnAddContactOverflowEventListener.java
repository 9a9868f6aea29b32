/*
 * A single callback that receives the int command picked in the add-contact overflow.
 */
package com.belrito.android.common.listener;

public interface OnAddContactOverflowEventListener {
    void onAddContactOverflowEvent(int command);
}
