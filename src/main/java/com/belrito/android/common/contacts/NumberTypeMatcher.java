package com.belrito.android.common.contacts;

public class NumberTypeMatcher {
}
