/*
 * Wraps the received SRS frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to RetrieveStoredEvents.
 */
public class RetrieveStoredEventsResponse extends BaseResponse {
    public RetrieveStoredEventsResponse(BaseResponse resp) {
        super(resp);
    }
}
