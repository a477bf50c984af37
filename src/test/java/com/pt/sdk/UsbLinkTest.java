package com.pt.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.GetVehicleInfo;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TrackerStandIn tracker = new TrackerStandIn();
    private final Recorder cb = new Recorder();
    private TrackerManager tm;
    private UsbDevice device;

    @Before
    public void setUp() throws Exception {
        tm = new TrackerManager(ctx);
        tm.setTrackerManagerCallbacks(cb);
        device = tracker.attachUsb(ctx);
    }

    private void connect() throws Exception {
        tm.usbConnect(ctx, device.getDeviceId(), 0, cb);
        tracker.plugInto(tm.mSerialSocket);
    }

    /** Connect, disconnect, and the DISCONNECT broadcast. */
    @Test
    public void usbConnectAndDisconnect() throws Exception {
        // An id one past the attached device's matches nothing, so no link opens and no callback
        // fires, not even onSerialConnectError.
        tm.usbConnect(ctx, device.getDeviceId() + 1, 0, cb);
        assertFalse(tm.isSerialConnected());
        assertTrue(cb.calls.isEmpty());

        connect();
        assertEquals(Arrays.asList("onSerialConnected: " + device), cb.calls);
        assertTrue(tm.isSerialConnected());
        assertSame(device, tm.getUsbDevice());
        tm.usbDisconnect(ctx);
        assertFalse(tm.isSerialConnected());
        // Sending after usbDisconnect only has to not throw.
        tm.sendRequest(new GetTrackerInfo(), null, null);

        connect();
        ctx.sendBroadcast(new Intent(BleuManager.INTENT_ACTION_DISCONNECT));
        // The broadcast is handled asynchronously, so await pumps the main looper until the
        // manager reports onSerialConnectError.
        Recorder.await(() -> cb.has("onSerialConnectError"));
        assertFalse(tm.isSerialConnected());
        tm.sendRequest(new GetTrackerInfo(), null, null);
        // The sleep gives a stray write time to arrive; the empty wire shows that neither request,
        // before or after the broadcast, crossed the link.
        Thread.sleep(100);
        assertTrue(tracker.wire.isEmpty());
    }

    /** Over USB: a telemetry event from the tracker reaches onRequest, decoded. */
    @Test
    public void trackerRequestOverUsb() throws Exception {
        connect();
        tracker.send("REV&ev=1&geo=45.5,-73.6&dt=20261216T100000&odo=12345");
        Recorder.await(() -> cb.has("onRequest"));
        final TelemetryEvent ev = cb.last(TelemetryEventRequest.class).mTm;
        assertEquals(1, ev.mEvent);
        assertEquals("45.5,-73.6", ev.mGeoloc);
        assertEquals("20261216T100000", ev.mDateTime);
        assertEquals(12345, ev.mOdometer);
    }

    /** Over USB: responses reach onResponse; a second request waits for the first's response. */
    @Test
    public void requestsAndResponsesOverUsb() throws Exception {
        connect();
        tm.sendRequest(new GetTrackerInfo(), null, null);
        Recorder.await(() -> cb.has("onResponse"));
        final GetTrackerInfoResponse tir = cb.last(GetTrackerInfoResponse.class);
        assertEquals("5.0.1", tir.mTi.mvi.text);
        assertEquals(210, tir.mTi.bvi.level);
        // The response's TrackerInfo is the very object that getTrackerInfo returns afterwards.
        assertSame(tir.mTi, tm.getTrackerInfo());

        tracker.vars.put("odo.unit", "km");
        tm.sendRequest(new GetSystemVar("odo.unit"), null, null);
        // The two requests are sent back to back, yet the wire shows RVI only after the SGV
        // answer, so the second request waited for the first's response; wire entries 0 and 1 are
        // the tracker-info exchange.
        tm.sendRequest(new GetVehicleInfo(), null, null);
        Recorder.await(() -> tracker.wire.size() == 6);
        assertEquals(Arrays.asList("> RGV&var=odo.unit", "< SGV&var=odo.unit&val=km", "> RVI", "< SVI&st=0"), tracker.wire.subList(2, 6));
        // Waits until got holds three objects, then reads val from the newest
        // GetSystemVarResponse.
        Recorder.await(() -> cb.got.size() == 3);
        assertEquals("km", cb.last(GetSystemVarResponse.class).getValue(BaseRequest.Key.val));
    }

    /** Firmware updates need BLE: over USB they throw. */
    @Test
    public void updateOverUsbIsUnsupported() throws Exception {
        connect();
        // Both methods throw on a serial link instead of starting or cancelling anything.
        assertThrows(UnsupportedOperationException.class, () -> tm.update(ctx));
        assertThrows(UnsupportedOperationException.class, () -> tm.cancelUpdate());
    }
}
