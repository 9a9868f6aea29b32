package com.welmelin.android.common.util;

public class GuestClientUtils {
}
