/*
 * Wraps an RSE frame and decodes its telemetry at once, so a missing or non-numeric ev or odo
 * throws in the constructor.
 */
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/**
 * A stored telemetry event sent by the tracker after RetrieveStoredEvents.
 */
public class StoredTelemetryEventRequest extends BaseRequest {
    public final TelemetryEvent mTm;

    public StoredTelemetryEventRequest(BaseRequest req) {
        super(req);
        mTm = new TelemetryEvent(this);
    }
}
