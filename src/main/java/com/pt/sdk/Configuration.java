/*
 * Holds SDK settings in three static maps split by value type and shared by the whole process.
 * AwsClient.wsUrl reads WS_URL's string from here.
 */
package com.pt.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings given through Sdk.setProp, one map per value type.
 */
public class Configuration {
    /** Base address of the firmware web service, e.g. "http://127.0.0.1:8080". No default. */
    public static final String WS_URL = "ws.url";

    public static final Map<String, String> mStringProps = new HashMap<String, String>();
    public static final Map<String, Integer> mIntProps = new HashMap<String, Integer>();
    public static final Map<String, Boolean> mBoolProps = new HashMap<String, Boolean>();
}
