/*
 * Wraps the received SSP frame; its keys are read through getValue.
 */
package com.pt.sdk.response;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer to ConfigureSPNEvent.
 */
public class ConfigureSPNEventResponse extends BaseResponse {
    public ConfigureSPNEventResponse(BaseResponse resp) {
        super(resp);
    }
}
