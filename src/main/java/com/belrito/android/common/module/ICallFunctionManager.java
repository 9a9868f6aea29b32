/*
 * Supplies the call-function maps, keyed by position: all of them and the visible ones.
 */
package com.belrito.android.common.module;

import java.util.TreeMap;

public interface ICallFunctionManager {
    TreeMap<Integer, Integer> getVoiceFunctions();
    TreeMap<Integer, Integer> getVisibleVoiceFunctions();
}
