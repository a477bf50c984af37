/*
 * Immutable pair of code and cause. toString joins them with a colon, so code 3 with cause "busy"
 * prints 3:busy, and a null code prints "null".
 */
package com.pt.sdk;

/**
 * An error reported to the app: a code and its cause.
 */
public class TSError {
    public final Integer code;
    public final String cause;

    public TSError(Integer code, String cause) {
        this.code = code;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return code + ":" + cause;
    }
}
