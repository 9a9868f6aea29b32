package com.belrito.android.common.view.utils;

public class SmileyImageGetter {
}
