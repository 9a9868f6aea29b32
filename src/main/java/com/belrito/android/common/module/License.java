package com.belrito.android.common.module;

public class License {
}
