package com.belrito.android.common.utils;

public class DeviceUtils {
}
