/*
 * Builds an RSP request with two pairs. For example, (190, true) gives spn "190" and en "1",
 * because the flag goes out as 1 or 0.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Turns the tracker's events for one SPN (SPNEventRequest) on or off; answered by
 * ConfigureSPNEventResponse.
 */
public class ConfigureSPNEvent extends BaseRequest {
    public ConfigureSPNEvent(int spn, boolean enabled) {
        super(Type.SET_SPN);
        setValue(Key.spn, spn);
        setValue(Key.en, enabled ? 1 : 0);
    }
}
