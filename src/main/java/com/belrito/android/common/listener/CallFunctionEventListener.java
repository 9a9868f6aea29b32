/*
 * Single callback carrying an int function code for a call-function event.
 */
package com.belrito.android.common.listener;

public interface CallFunctionEventListener {
    void onCallFunctionEvent(int function);
}
