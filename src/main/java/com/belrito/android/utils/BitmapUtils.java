package com.belrito.android.utils;

public class BitmapUtils {
}
