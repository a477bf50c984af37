package com.pt.sdk;

import android.content.Context;

import com.pt.TLog;

/**
 * Main class that represents the PT Tracker SDK.
 */
public class Sdk {
    /**
     * TLog puts this label before messages that are logged with a Throwable.
     */
    public final static String API_VERSION_LABEL ="6.5.0a";
    public final static int API_LEVEL = 18;

    protected boolean mIsInitialized = false;
    protected boolean mDevMode = false;  // Whether dev mode is enabled
    protected String mApiKey;

    private Sdk() {
    }

    /**
     * Call this before using the SDK.
     * @param context Activity or application
     * @return 0 on success
     */
    public int initialize(Context context) {
        // The context is not used. This always returns 0, and calling it again has no further
        // effect.
        mIsInitialized = true;
        TLog.i("PT", "PT SDK version:"+API_VERSION_LABEL+","+API_LEVEL);
        return 0;
    }

    /**
     * Created eagerly. The private constructor keeps this the only instance.
     */
    private static Sdk ourInstance = new Sdk();

    public static Sdk getInstance() {
        return ourInstance;
    }

    protected boolean isInitialized() {
        return mIsInitialized;
    }



    /**
     * Returns this, so calls can be chained.
     */
    public Sdk setApiKey(String ak) {
        mApiKey = ak; return this;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setProp(String k, String v) {
        // All three setProp overloads write into static maps in Configuration. The same key used
        // with different value types is kept as separate entries.
        Configuration.mStringProps.put(k,v);
    }

    public void setProp(String k, Integer v) {
        Configuration.mIntProps.put(k,v);
    }

    public void setProp(String k, Boolean v) { Configuration.mBoolProps.put(k,v); }

    // Flag for dev mode.
    public void setDevMode(boolean enabled) {
        mDevMode = enabled;
    }
    public boolean isDevMode() { return mDevMode; }


    // Custom Logger. Users should use this to integrate their log to Tlog class.
    protected Logger logger = null;
    public void setLogger(Logger logger) {
        this.logger = logger;
    }
    public Logger getLogger() {
        return this.logger;
    }
}
