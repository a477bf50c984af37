package com.pt.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;

import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.ws.TrackerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The README's example: the SDK used as an app uses it, under Robolectric, against the tracker
 * stand-in. It asserts nothing. Run: mvn -q test -Dtest=TrackerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    private static void print(TrackerInfo ti) {
        System.out.println("TrackerInfo: main " + ti.mvi.text + " (" + ti.mvi.level + "), BLE " + ti.bvi.text + " (" + ti.bvi.level + ")");
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled adapter are set on Robolectric's shadows before the SDK is
        // initialized or any BLE call is made.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Sdk.getInstance().setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[] {Logger.class},
                (proxy, method, args) -> {
                    // Only the methods named i and e are printed, so info and error lines show;
                    // null is returned for every logging call.
                    if ("ie".contains(method.getName())) System.out.println("log " + method.getName() + " " + args[0] + ": " + args[1]);
                    return null;
                }));
        Sdk.getInstance().initialize(app);
        final Recorder callbacks = new Recorder();
        callbacks.print = true;

        System.out.println("-- BLE");
        final TrackerStandIn tracker = new TrackerStandIn();
        final TrackerManager tm = new TrackerManager(app);
        tm.setTrackerManagerCallbacks(callbacks);
        System.out.println("connect: " + Recorder.connect(tm, TrackerStandIn.bleDevice("00:11:22:33:44:55", "PT-1"), tracker, true));
        tm.sendRequest(new GetTrackerInfo(), null, null);
        // No callback is awaited for the answer: the wait polls getTrackerInfo, which the response
        // fills in.
        Recorder.await(() -> tm.getTrackerInfo() != null);
        print(tm.getTrackerInfo());
        tracker.send("REV&ev=1&geo=45.5,-73.6&dt=20261216T100000&odo=12345");
        Recorder.await(() -> callbacks.last(TelemetryEventRequest.class) != null);
        final TelemetryEvent ev = callbacks.last(TelemetryEventRequest.class).mTm;
        System.out.println("TelemetryEvent: event " + ev.mEvent + " at " + ev.mGeoloc + ", " + ev.mDateTime + ", odometer " + ev.mOdometer);
        final byte[] file = new byte[50];
        Arrays.fill(file, (byte) 0x5a);
        // The 50-byte image is all 0x5a; the wait ends only on onFileUpdateCompleted, so a failed
        // update shows up as await's 20 s timeout.
        tm.update(app, "fw.bin", 7L, file);
        Recorder.await(() -> callbacks.has("onFileUpdateCompleted"));

        System.out.println("-- USB");
        final TrackerStandIn usbTracker = new TrackerStandIn();
        final UsbDevice device = usbTracker.attachUsb(app);
        final TrackerManager usb = new TrackerManager(app);
        usb.setTrackerManagerCallbacks(callbacks);
        usb.usbConnect(app, device.getDeviceId(), 0, callbacks);
        // plugInto takes the manager's mSerialSocket as it stands, so it has to follow usbConnect.
        usbTracker.plugInto(usb.mSerialSocket);
        usb.sendRequest(new GetTrackerInfo(), null, null);
        Recorder.await(() -> usb.getTrackerInfo() != null);
        print(usb.getTrackerInfo());
        usb.usbDisconnect(app);
    }
}
