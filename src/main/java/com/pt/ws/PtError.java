/*
 * Mutable code/message pair, filled through the package-private set. toString prints code:message,
 * e.g. -1 followed by the exception text.
 */
package com.pt.ws;

/**
 * Filled by a web service call that fails.
 */
public class PtError {
    public int code;
    public String message;

    void set(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
