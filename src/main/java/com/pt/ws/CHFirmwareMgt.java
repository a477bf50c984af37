/*
 * Queries /chfirmware with only the two version levels, e.g. mvi=501&bvi=210, and shares
 * FirmwareMgt's parsing and error handling.
 */
package com.pt.ws;

import java.util.List;

/**
 * Asks the web service which firmware a HOS tracker should get, by its versions alone.
 */
public class CHFirmwareMgt {
    public static List<Firmware> get(TrackerInfo ti, PtError err) {
        return FirmwareMgt.query("/chfirmware?", ti, err);
    }
}
