/*
 * Wraps the received SGV frame; the value is under key val.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to GetSystemVar.
 */
public class GetSystemVarResponse extends BaseResponse {
    public GetSystemVarResponse(BaseResponse resp) {
        super(resp);
    }
}
