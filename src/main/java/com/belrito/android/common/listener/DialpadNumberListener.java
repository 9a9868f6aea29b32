/*
 * Single callback that receives the dialpad's current number as a string.
 */
package com.belrito.android.common.listener;

public interface DialpadNumberListener {
    void onDialpadNumberUpdated(String number);
}
