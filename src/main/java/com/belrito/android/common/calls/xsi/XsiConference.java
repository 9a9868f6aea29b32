package com.belrito.android.common.calls.xsi;

public class XsiConference extends XsiCall {
}
