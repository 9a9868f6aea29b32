package com.belrito.android.common.calls.xsi;

public class XsiCall {
}
