/*
 * Wraps the received SVI frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to GetVehicleInfo.
 */
public class GetVehicleInfoResponse extends BaseResponse {
    public GetVehicleInfoResponse(BaseResponse resp) {
        super(resp);
    }
}
