/*
 * Wraps a received RSN frame without decoding it, so callers read spn, val and other keys with
 * getValue.
 */
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;

/**
 * An SPN value sent by the tracker for an SPN configured with ConfigureSPNEvent (keys spn, val).
 */
public class SPNEventRequest extends BaseRequest {
    public SPNEventRequest(BaseRequest req) {
        super(req);
    }
}
