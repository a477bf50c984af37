/*
 * Copies the four telemetry keys out of a request frame when it is constructed.
 */
package com.pt.sdk;

/**
 * One telemetry event of the tracker, decoded from its frame.
 */
public class TelemetryEvent {
    /** Event code, see EventParam. */
    public final int mEvent;
    /** "latitude,longitude" */
    public final String mGeoloc;
    /** "yyyyMMddTHHmmss", UTC: no ":" (the frame is parsed as a URI query) */
    public final String mDateTime;
    public final long mOdometer;

    public TelemetryEvent(BaseRequest req) {
        // parseInt throws NumberFormatException when ev is missing or not a whole number; odo
        // below fails the same way with parseLong.
        mEvent = Integer.parseInt(req.getValue(BaseRequest.Key.ev));
        mGeoloc = req.getValue(BaseRequest.Key.geo);
        mDateTime = req.getValue(BaseRequest.Key.dt);
        mOdometer = Long.parseLong(req.getValue(BaseRequest.Key.odo));
    }
}
