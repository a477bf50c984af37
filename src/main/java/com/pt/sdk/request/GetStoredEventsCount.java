/*
 * Builds the GET_STORED_EVENTS_COUNT request, frame type RSC, with no key/value pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks how many events the tracker has stored; answered by GetStoredEventsCountResponse.
 */
public class GetStoredEventsCount extends BaseRequest {
    public GetStoredEventsCount() {
        super(Type.GET_STORED_EVENTS_COUNT);
    }
}
