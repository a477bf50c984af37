/*
 * Static logging helpers that pass each message to the Logger set on the Sdk singleton and drop it
 * when none is set, so callers need no null check of their own. Each level has two forms. The
 * two-argument form forwards the message unchanged. The form that takes a Throwable prefixes the
 * message with Sdk.API_VERSION_LABEL and a comma, then forwards it with the throwable.
 */
package com.pt;

import com.pt.sdk.Sdk;

/**
 * Tracker app logger class that forwards to the custom logger
 * set on the SDK, if any.
 */
public class TLog {
    public static void e(String tag, String msg) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        // For example, a msg of "read failed" reaches the logger as the version label, a comma,
        // then "read failed".
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().e(tag, Sdk.API_VERSION_LABEL + "," + msg, tr);
    }

    public static void w(String tag, String msg) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().w(tag, Sdk.API_VERSION_LABEL + "," + msg, tr);
    }

    public static void i(String tag, String msg) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().i(tag, Sdk.API_VERSION_LABEL + "," + msg, tr);
    }

    public static void d(String tag, String msg) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().d(tag, Sdk.API_VERSION_LABEL + "," + msg, tr);
    }

    public static void v(String tag, String msg) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (Sdk.getInstance().getLogger() != null) Sdk.getInstance().getLogger().v(tag, Sdk.API_VERSION_LABEL + "," + msg, tr);
    }
}
