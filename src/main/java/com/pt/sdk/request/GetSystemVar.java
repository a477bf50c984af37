/*
 * Builds an RGV request carrying only the variable name under key var, e.g. odo.unit in the tests.
 */
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Reads a system variable of the tracker; answered by GetSystemVarResponse.
 */
public class GetSystemVar extends BaseRequest {
    public GetSystemVar(String name) {
        super(Type.GET_SYS_VAR);
        setValue(Key.var, name);
    }
}
