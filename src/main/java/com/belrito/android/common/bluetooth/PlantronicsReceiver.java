/*
 * Turns vendor-specific headset event intents into PlantronicsXEventMessage objects by reading the
 * event name and its positional arguments from the intent extras. Static, unmodifiable lookup
 * tables translate numeric codes (language, profile bits, codec, button) into readable strings.
 * Each event type then fills in its own named properties, and unknown event names produce null.
 */
package com.belrito.android.common.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the parsing of Plantronics data intents.
 */
class PlantronicsReceiver {
    /**
     * Keyed by the integer the LANG event carries in its first argument; codes absent from this
     * table make the "language" property null.
     */
    private static Map<Integer, String> LANGUAGE_CODE_LOOKUP;

    static {
        Map<Integer, String> languageCodeLookup = new HashMap<Integer, String>();
        languageCodeLookup.put(0x0409, "en_US");
        languageCodeLookup.put(0x0809, "en_GB");
        languageCodeLookup.put(0x0411, "ja_JP");
        languageCodeLookup.put(0x0416, "pt_BR");
        languageCodeLookup.put(0x0816, "pt_PT");
        languageCodeLookup.put(0x040C, "fr_FR");
        languageCodeLookup.put(0x080A, "es_MX");
        LANGUAGE_CODE_LOOKUP = Collections.unmodifiableMap(languageCodeLookup);
    }
    
    /**
     * Button ids as they arrive in the first argument of a button event; only these thirteen
     * values get a name from BUTTON_LOOKUP.
     */
    public static final int POWER	= 0x0001;
    public static final int HOOK	= 0x0002;
    public static final int TALK	= 0x0003;
    public static final int VOLUME_UP	= 0x0004;
    public static final int VOLUME_DOWN	= 0x0005;
    public static final int MUTE	= 0x0006;
    public static final int PLAY	= 0x0007;
    public static final int PAUSE	= 0x0008;
    public static final int FORWARD	= 0x0009;
    public static final int REWIND	= 0x000A;
    public static final int NEXT	= 0x000B;
    public static final int PREVIOUS	= 0x000C;
    public static final int STOP	= 0x000D;
    
    /**
     * Single-bit flags (bits 4 to 11) that are ORed together in the profile mask of a connected
     * event.
     */
    private static int A2DP = (1 << 4);
    private static int AVRCP = (1 << 5);
    private static int HFP = (1 << 6);
    private static int HSP = (1 << 7);
    private static int NEO = (1 << 8);
    private static int CASIRA = (1 << 9);
    private static int TURBO_BASE = (1 << 10);
    private static int DONGLE = (1 << 11);
    
    /**
     * The order here sets the numbering of the deviceProfile-N properties, so reordering it
     * renumbers them.
     */
    private static int[] PROFILE_ARRAY = { A2DP, AVRCP, HFP, HSP, NEO, CASIRA, TURBO_BASE, DONGLE };
    private static Map<Integer, String> PROFILE_LOOKUP;
    
    static {
        Map<Integer, String> profileLookup = new HashMap<Integer, String>();
        profileLookup.put(A2DP,   "A2DP");    
        profileLookup.put(AVRCP,  "AVRCP");    
        profileLookup.put(HFP,    "HFP");    
        profileLookup.put(HSP,    "HSP");    
        profileLookup.put(NEO,    "NEO");    
        profileLookup.put(CASIRA, "CASIRA");    
        profileLookup.put(TURBO_BASE, "TURBO_BASE");    
        profileLookup.put(DONGLE, "DONGLE");    
        PROFILE_LOOKUP = Collections.unmodifiableMap(profileLookup);
    }

    private static Map<Integer, String> CODEC_LOOKUP;
    
    static {
        Map<Integer, String> codecLookup = new HashMap<Integer, String>();
        // Keyed by the codec digits taken from the audio status value, i.e. status divided by
        // 100000.
        codecLookup.put(1, "CVSD");
        codecLookup.put(2, "G.726");
        codecLookup.put(3, "G.722");
        codecLookup.put(4, "mSBC");
        codecLookup.put(5, "A2DP");
        CODEC_LOOKUP = Collections.unmodifiableMap(codecLookup);
    }
    
    private static Map<Integer, String> BUTTON_LOOKUP;

    static {
        Map<Integer, String> buttonLookup = new HashMap<Integer, String>();
        buttonLookup.put(POWER, "power");
        buttonLookup.put(HOOK, "hook");
        buttonLookup.put(TALK, "talk");
        buttonLookup.put(VOLUME_UP, "volume up");
        buttonLookup.put(VOLUME_DOWN, "volume down");
        buttonLookup.put(MUTE, "mute");
        buttonLookup.put(PLAY, "play");
        buttonLookup.put(PAUSE, "pause");
        buttonLookup.put(FORWARD, "forward");
        buttonLookup.put(REWIND, "rewind");
        buttonLookup.put(NEXT, "next");
        buttonLookup.put(PREVIOUS, "previous");
        buttonLookup.put(STOP, "stop");
        BUTTON_LOOKUP = Collections.unmodifiableMap(buttonLookup);
    }
    
    /**
     * Returns null for any event name not handled below, so callers must check before using the
     * message. Arguments are read by position and cast directly, so an argument of the wrong type
     * or a short array throws.
     */
    PlantronicsXEventMessage generateMessageFromEvent(Intent intent) {
        Bundle extras = intent.getExtras();
        Object[] args = (Object[])extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
        String eventName = (String)args[0];
        PlantronicsXEventMessage msg = new PlantronicsXEventMessage(eventName);
        
        if (PlantronicsXEventMessage.AUDIO_EVENT.equals(eventName)) {
            Integer status = (Integer)args[1];
            // The status packs several fields as decimal digits, low to high: mic gain, speaker
            // gain, direction, codec. For example, 312345 gives mic 45, speaker
            // (312345-45)/100%100 = 23, direction (312345-2345)/10000%10 = 1, which is
            // "otherDevice", and codec 312345/100000 = 3, which is "G.722". A gain of 0 is
            // reported as "muted".
            int micGain = status % 100;
            msg.addProperty("microphoneGain", micGain > 0 ? micGain : "muted");
            int speakerGain = 0;
            if (status > 100) {
                speakerGain = ((status - micGain) / 100) % 100;
            }
            msg.addProperty("speakerGain", speakerGain > 0 ? speakerGain : "muted");
            // Below 10000 the status has no direction or codec digits, so neither property is
            // added.
            if (status >= 10000) {
                msg.addProperty("direction", ((status - ((speakerGain * 100) + micGain)) / 10000) % 10 == 0 ? "hostDevice" : "otherDevice");
                int codec = status / 100000;
                msg.addProperty("codec", CODEC_LOOKUP.get(codec));
            }
        } else if (PlantronicsXEventMessage.VOCALYST_EVENT.equals(eventName)) {
            msg.addProperty("dialString", args[1]);
        } else if (PlantronicsXEventMessage.A2DP_EVENT.equals(eventName)) {
            msg.addProperty("A2DP", ((Integer)args[1]) == 0 ? "off" : "on");
        } else if (PlantronicsXEventMessage.SENSOR_STATUS_EVENT.equals(eventName)) {
            // Every argument after the name is a "name=value" string; entries that do not split
            // into exactly two parts, such as "a=b=c" or "a=", are skipped.
            for (int i = 1; i < args.length; i++) {
                String sensorValPair = (String)args[i];
                String[] nameVal = sensorValPair.split("=");
                if (nameVal != null && nameVal.length == 2) {
                    msg.addProperty(nameVal[0], nameVal[1]);
                }
            }
        } else if (PlantronicsXEventMessage.USER_AGENT_EVENT.equals(eventName)) {
            msg.addProperty("manufacturerID", args[1]);
            msg.addProperty("productID", args[2]);
            msg.addProperty("usbPID", args[3]);
            msg.addProperty("firmwareID", args[4]);
            msg.addProperty("serialNumber", args[5]);
        } else if (PlantronicsXEventMessage.LANG_EVENT.equals(eventName)) {
            msg.addProperty("language", LANGUAGE_CODE_LOOKUP.get(args[1]));
        } else if (PlantronicsXEventMessage.BATTERY_EVENT.equals(eventName)) {
            Integer level = (Integer)args[1];
            Integer numLevels = (Integer)args[2];
            Integer mToT = (Integer)args[3];
            Integer charging = (Integer)args[4];
            msg.addProperty("level", level);
            // Only a charging flag of exactly 1 counts as charging; any other value gives "false".
            msg.addProperty("charging", charging == 1 ? "true" : "false");
            msg.addProperty("minutesOfTalkTime", mToT);
            msg.addProperty("numLevels", numLevels);
        } else if (PlantronicsXEventMessage.CONNECTED_EVENT.equals(eventName)) {
            // Arguments come in pairs of device name and profile mask, and the pre-increment of i
            // consumes the mask, so an odd count of trailing arguments throws.
            for (int i = 1; i < args.length; i++) {
                String deviceName = (String)args[i];
                msg.addProperty("connectedDeviceName", deviceName);
                int profiles = (Integer)args[++i];
                // Numbering restarts at 1 for each device. A mask of 0x50 (A2DP and HFP) yields
                // deviceProfile-1 = A2DP and deviceProfile-2 = HFP.
                int profileIdx = 1;
                for (int profile : PROFILE_ARRAY) {
                    if ((profile & profiles) != 0) {
                        msg.addProperty("deviceProfile-" + profileIdx, PROFILE_LOOKUP.get(profile));
                        profileIdx++;
                    }    
                }
                
            }
        } else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(eventName)) {
            Integer button = (Integer)args[1];
            Integer pressType = (Integer)args[2];
            msg.addProperty("buttonId", button);
            // Button ids not in BUTTON_LOOKUP give a null buttonName, but buttonId still holds the
            // raw value.
            msg.addProperty("buttonName", BUTTON_LOOKUP.get(button));
            msg.addProperty("pressType", pressType);
        } else if (PlantronicsXEventMessage.DON_EVENT.equals(eventName) || PlantronicsXEventMessage.DOFF_EVENT.equals(eventName)) {
            // don and doff events carry no properties
        } else {
            // Unrecognised event names end here and the method returns null.
            msg = null;
        }
        return msg;
    }
}
