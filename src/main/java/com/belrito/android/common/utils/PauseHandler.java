package com.belrito.android.common.utils;

public abstract class PauseHandler extends android.os.Handler {
}
