/*
 * Declares the logging sink an app supplies. Each level, from error down to verbose, has a plain
 * form and one that also carries a Throwable, matching android.util.Log's method names.
 */
package com.pt.sdk;

/**
 * The app's logger, set with Sdk.setLogger. TLog forwards every call to it.
 */
public interface Logger {
    void e(String tag, String msg);
    void e(String tag, String msg, Throwable tr);
    void w(String tag, String msg);
    void w(String tag, String msg, Throwable tr);
    void i(String tag, String msg);
    void i(String tag, String msg, Throwable tr);
    void d(String tag, String msg);
    void d(String tag, String msg, Throwable tr);
    void v(String tag, String msg);
    void v(String tag, String msg, Throwable tr);
}
