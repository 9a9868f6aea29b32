package com.belrito.android.common.task;

public class WakeLockManager {
}
