package com.belrito.android.common.calls.controller;

public class ParticipantData {
}
