/*
 * Wraps a received RFE frame and turns its fus key into a two-state status.
 */
package com.pt.sdk.request.inbound;

import com.pt.sdk.BaseRequest;

/**
 * The tracker's file-transfer-end request (RFE): how the file it received checked out.
 */
public class FileTransferResultRequest extends BaseRequest {
    /** fus is 0 for FILE_OK; any other value is FILE_ERROR. */
    public enum FUP_STATUS {
        FILE_OK, FILE_ERROR
    }

    public FileTransferResultRequest(BaseRequest req) {
        super(req);
    }

    public FUP_STATUS getUpdateStatus() {
        // Any value other than exactly "0" counts as FILE_ERROR, including a missing key or "00".
        return "0".equals(getValue(Key.fus)) ? FUP_STATUS.FILE_OK : FUP_STATUS.FILE_ERROR;
    }
}
