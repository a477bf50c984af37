/*
 * Builds the RETRIEVE_STORED_EVENTS request, frame type RRS, with no key/value pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks the tracker to send its stored events (as StoredTelemetryEventRequest); answered by RetrieveStoredEventsResponse.
 */
public class RetrieveStoredEvents extends BaseRequest {
    public RetrieveStoredEvents() {
        super(Type.RETRIEVE_STORED_EVENTS);
    }
}
