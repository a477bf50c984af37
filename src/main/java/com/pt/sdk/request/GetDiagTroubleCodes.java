/*
 * Builds the GET_DTC request, frame type RDT, with no key/value pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks for the vehicle's diagnostic trouble codes; answered by GetDiagTroubleCodesResponse.
 */
public class GetDiagTroubleCodes extends BaseRequest {
    public GetDiagTroubleCodes() {
        super(Type.GET_DTC);
    }
}
