package com.belrito.android.common.configuration;

public class TestNumber {
}
