/*
 * Wraps the received SDT frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to GetDiagTroubleCodes.
 */
public class GetDiagTroubleCodesResponse extends BaseResponse {
    public GetDiagTroubleCodesResponse(BaseResponse resp) {
        super(resp);
    }
}
