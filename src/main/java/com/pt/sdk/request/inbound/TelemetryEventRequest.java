/*
 * Wraps a REV frame and decodes its telemetry at once, so a malformed ev or odo throws in the
 * constructor.
 */
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/**
 * A telemetry event sent by the tracker.
 */
public class TelemetryEventRequest extends BaseRequest {
    public final TelemetryEvent mTm;

    public TelemetryEventRequest(BaseRequest req) {
        super(req);
        mTm = new TelemetryEvent(this);
    }
}
