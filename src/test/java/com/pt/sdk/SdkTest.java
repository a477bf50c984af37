/*
 * Checks Sdk set-up and logging: a proxy Logger records each call as method:tag:message, plus the
 * Throwable when one is given, and the test compares the stored settings and the exact log lines
 * that initialize and TLog produce.
 */
package com.pt.sdk;

import static org.junit.Assert.assertEquals;

import com.pt.TLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    @After
    public void tearDown() {
        // The Sdk is a singleton, so the logger is cleared to keep this proxy from receiving later
        // tests' logs.
        Sdk.getInstance().setLogger(null);
    }

    /** Set-up, settings, and every TLog call reaching the app's Logger. */
    @Test
    public void setUpAndLogging() {
        final List<String> got = new ArrayList<>();
        final Logger logger = (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
                (proxy, method, args) -> got.add(method.getName() + ":" + args[0] + ":" + args[1] + (args.length > 2 ? ":" + args[2] : "")));
        final Throwable tr = new Throwable("t");
        final Sdk sdk = Sdk.getInstance().setApiKey("key");
        sdk.setLogger(logger);
        assertEquals(0, sdk.initialize(RuntimeEnvironment.getApplication()));
        sdk.setProp(Configuration.WS_URL, "http://127.0.0.1:1");
        // One name set as an int and as a boolean lands in separate maps, so the second call
        // overwrites nothing.
        sdk.setProp("n", 5);
        sdk.setProp("n", true);
        TLog.e("T", "m");
        TLog.w("T", "m", tr);
        TLog.d("T", "m", tr);
        TLog.v("T", "m");
        assertEquals("key", sdk.getApiKey());
        assertEquals("http://127.0.0.1:1", Configuration.mStringProps.get(Configuration.WS_URL));
        assertEquals(Integer.valueOf(5), Configuration.mIntProps.get("n"));
        assertEquals(Boolean.TRUE, Configuration.mBoolProps.get("n"));
        // Warning and debug messages come prefixed with the version while error and verbose do
        // not, and the first line is initialize's own info log.
        assertEquals(Arrays.asList("i:PT:PT SDK version:6.5.0a,18", "e:T:m", "w:T:6.5.0a,m:" + tr, "d:T:6.5.0a,m:" + tr, "v:T:m"), got);
    }
}
