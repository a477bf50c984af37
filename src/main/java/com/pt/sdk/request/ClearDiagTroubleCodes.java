/*
 * Builds the CLEAR_DTC request, frame type RCD, with no key/value pairs.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Clears the vehicle's diagnostic trouble codes; answered by ClearDiagTroubleCodesResponse.
 */
public class ClearDiagTroubleCodes extends BaseRequest {
    public ClearDiagTroubleCodes() {
        super(Type.CLEAR_DTC);
    }
}
