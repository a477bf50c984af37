/*
 * Wraps the received SCS frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to ClearStoredEvents.
 */
public class ClearStoredEventsResponse extends BaseResponse {
    public ClearStoredEventsResponse(BaseResponse resp) {
        super(resp);
    }
}
