/*
 * Parses both version strings eagerly into a display text and an integer level. The level is what
 * FirmwareMgt sends to the service.
 */
package com.pt.ws;

import com.pt.sdk.ControlFrame;

/**
 * The tracker's main (mvi) and BLE (bvi) firmware versions, from its SIF response.
 */
public class TrackerInfo {
    public static class VersionInfo {
        public final String text;
        public final int level;

        /** From the wire form "text,level". */
        VersionInfo(String value) {
            final String[] parts = value.split(ControlFrame.SVS);
            text = parts[0];
            // "5.0.1,501" gives text 5.0.1 and level 501. A value without the separator throws
            // ArrayIndexOutOfBoundsException, and a non-numeric level throws
            // NumberFormatException.
            level = Integer.parseInt(parts[1]);
        }
    }

    public final VersionInfo mvi;
    public final VersionInfo bvi;

    public TrackerInfo(String mvi, String bvi) {
        this.mvi = new VersionInfo(mvi);
        this.bvi = new VersionInfo(bvi);
    }
}
