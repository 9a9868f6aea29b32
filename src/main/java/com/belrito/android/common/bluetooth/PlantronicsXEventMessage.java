package com.belrito.android.common.bluetooth;

public class PlantronicsXEventMessage {
}
