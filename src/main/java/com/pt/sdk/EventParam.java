package com.pt.sdk;

/**
 * Event codes in a telemetry event (key ev).
 */
public class EventParam {
    /** The tracker's BLE came on, as after a reboot. */
    public static final int EV_BLE_ON = 3;
}
