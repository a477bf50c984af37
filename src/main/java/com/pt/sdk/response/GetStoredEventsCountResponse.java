/*
 * Wraps the received SSC frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to GetStoredEventsCount.
 */
public class GetStoredEventsCountResponse extends BaseResponse {
    public GetStoredEventsCountResponse(BaseResponse resp) {
        super(resp);
    }
}
