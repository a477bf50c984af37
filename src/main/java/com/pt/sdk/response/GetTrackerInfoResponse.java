/*
 * Decodes the mvi and bvi keys into a TrackerInfo in the constructor. A frame lacking either key,
 * or holding a malformed version, throws while it is being built.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;
import com.pt.ws.TrackerInfo;

/**
 * The tracker's answer to GetTrackerInfo (SIF).
 */
public class GetTrackerInfoResponse extends BaseResponse {
    public final TrackerInfo mTi;

    public GetTrackerInfoResponse(BaseResponse resp) {
        super(resp);
        mTi = new TrackerInfo(getValue(BaseRequest.Key.mvi), getValue(BaseRequest.Key.bvi));
    }
}
