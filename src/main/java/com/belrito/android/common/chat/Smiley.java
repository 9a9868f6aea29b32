package com.belrito.android.common.chat;

public class Smiley {
}
