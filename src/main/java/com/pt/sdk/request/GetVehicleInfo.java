/*
 * Builds the GET_VEH_INFO request, frame type RVI, with no pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks for the vehicle's information; answered by GetVehicleInfoResponse.
 */
public class GetVehicleInfo extends BaseRequest {
    public GetVehicleInfo() {
        super(Type.GET_VEH_INFO);
    }
}
