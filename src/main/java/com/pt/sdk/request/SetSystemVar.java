/*
 * Builds an RSV request with the name under var and the value under val, both passed through as
 * text.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Writes a system variable of the tracker; answered by SetSystemVarResponse.
 */
public class SetSystemVar extends BaseRequest {
    public SetSystemVar(String name, String value) {
        super(Type.SET_SYS_VAR);
        setValue(Key.var, name);
        setValue(Key.val, value);
    }
}
