/*
 * Builds the CLEAR_STORED_EVENTS request, frame type RCS, with no key/value pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Clears the tracker's stored events; answered by ClearStoredEventsResponse.
 */
public class ClearStoredEvents extends BaseRequest {
    public ClearStoredEvents() {
        super(Type.CLEAR_STORED_EVENTS);
    }
}
