package com.belrito.android.common.chat;

public class MockMSRPChatManager {
}
