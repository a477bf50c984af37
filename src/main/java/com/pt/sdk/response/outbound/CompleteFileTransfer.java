/*
 * Builds the SFE answer with the status under key st. The tests expect st=0 after a good file.
 */
package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseResponse;

/**
 * The app's answer to the tracker's file-transfer-end request (RFE).
 */
public class CompleteFileTransfer extends BaseResponse {
    public CompleteFileTransfer(int status) {
        super(Type.FT_END);
        setValue(BaseRequest.Key.st, status);
    }
}
