/*
 * Wraps the received SSV frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to SetSystemVar.
 */
public class SetSystemVarResponse extends BaseResponse {
    public SetSystemVarResponse(BaseResponse resp) {
        super(resp);
    }
}
