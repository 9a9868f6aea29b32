/*
 * Holds one vendor headset event, an event name plus a map of named properties filled through
 * addProperty, and translates it into a BluetoothReceiver action code. Only the connected event
 * and button events map to an action; every other event name, including the audio, battery and
 * don/doff names declared here, yields ACTION_UNKNOWN.
 */
package com.belrito.android.common.bluetooth;

import java.util.HashMap;
import java.util.Map;

/**
 * One Plantronics vendor-specific headset event (XEvent): its name and the properties
 * read from its arguments.
 */
public class PlantronicsXEventMessage {

    public static final String AUDIO_EVENT = "AUDIO";
    public static final String VOCALYST_EVENT = "VOCALYST";
    public static final String A2DP_EVENT = "A2DP";
    public static final String SENSOR_STATUS_EVENT = "SENSORSTATUS";
    public static final String USER_AGENT_EVENT = "USER-AGENT";
    public static final String LANG_EVENT = "LANG";
    public static final String BATTERY_EVENT = "BATTERY";
    public static final String CONNECTED_EVENT = "CONNECTED";
    public static final String BUTTON_EVENT = "BUTTON";
    public static final String DON_EVENT = "DON";
    public static final String DOFF_EVENT = "DOFF";

    /**
     * Value of the pressType property that marks a long press; any other value, or no value at
     * all, counts as a short press.
     */
    private static final int PRESS_TYPE_LONG = 2;

    private final String eventName;
    /**
     * Property names map to their latest value, so adding a name again overwrites it; toActionCode
     * reads buttonId and pressType from here.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();

    public PlantronicsXEventMessage(String eventName) {
        this.eventName = eventName;
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** The BluetoothReceiver action this event stands for. */
    public int toActionCode() {
        if (CONNECTED_EVENT.equals(eventName)) {
            return BluetoothReceiver.ACTION_HEADSET_CONNECTED;
        }
        if (BUTTON_EVENT.equals(eventName)) {
            Object button = properties.get("buttonId");
            Object pressType = properties.get("pressType");
            // The button id must have been added as an Integer; a missing id, or one stored as
            // another type such as a String, gives ACTION_UNKNOWN instead of a failed cast.
            if (!(button instanceof Integer)) {
                return BluetoothReceiver.ACTION_UNKNOWN;
            }
            switch ((Integer) button) {
                case PlantronicsReceiver.TALK:
                case PlantronicsReceiver.HOOK:
                    // equals is false for a null or non-Integer pressType, so a talk or hook
                    // button with pressType 2 gives ACTION_BUTTON_CALL_LONG_PRESS, while pressType
                    // 1 or no pressType gives ACTION_BUTTON_CALL_PRESS.
                    return Integer.valueOf(PRESS_TYPE_LONG).equals(pressType)
                            ? BluetoothReceiver.ACTION_BUTTON_CALL_LONG_PRESS
                            : BluetoothReceiver.ACTION_BUTTON_CALL_PRESS;
                case PlantronicsReceiver.VOLUME_UP:
                    return BluetoothReceiver.ACTION_BUTTON_VOLUME_UP;
                case PlantronicsReceiver.VOLUME_DOWN:
                    return BluetoothReceiver.ACTION_BUTTON_VOLUME_DOWN;
                default:
                    return BluetoothReceiver.ACTION_UNKNOWN;
            }
        }
        return BluetoothReceiver.ACTION_UNKNOWN;
    }

    @Override
    public String toString() {
        // Prints the name followed by the map's own text, in the form BUTTON{buttonId=...,
        // pressType=...}.
        return eventName + properties;
    }
}
