/*
 * Builds the TRACKER_INFO request, frame type RIF, with no pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks for the tracker's versions; answered by GetTrackerInfoResponse (SIF).
 */
public class GetTrackerInfo extends BaseRequest {
    public GetTrackerInfo() {
        super(Type.TRACKER_INFO);
    }
}
