/*
 * Wraps the received SCD frame; any keys it carries are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to ClearDiagTroubleCodes.
 */
public class ClearDiagTroubleCodesResponse extends BaseResponse {
    public ClearDiagTroubleCodesResponse(BaseResponse resp) {
        super(resp);
    }
}
