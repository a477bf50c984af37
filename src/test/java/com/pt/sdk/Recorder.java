package com.pt.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.pt.ws.TrackerInfo;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** The app's callbacks: keeps (and may print) what each gets. */
public class Recorder implements TrackerManagerCallbacks, SerialManagerCallbacks {
    /** "callback: argument" lines, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The objects handed to the callbacks. */
    public final List<Object> got = new CopyOnWriteArrayList<>();
    public boolean print;

    /**
     * All ten callbacks funnel through here, so the two lists grow together; the line uses the
     * argument's toString, e.g. "onFileUpdateProgress: 40".
     */
    private void add(String call, Object arg) {
        calls.add(call + ": " + arg);
        got.add(arg);
        if (print) System.out.println(call + ": " + arg);
    }

    /**
     * Searches from the newest entry back, so the later of two responses of one type wins;
     * subclasses match too, and null means none was recorded.
     */
    public <T> T last(Class<T> type) {
        for (int i = got.size() - 1; i >= 0; i--) if (type.isInstance(got.get(i))) return type.cast(got.get(i));
        return null;
    }

    public boolean has(String call) {
        // A prefix test, so has("onFileUpdate") is true after any of the four file-update
        // callbacks.
        return calls.stream().anyMatch(c -> c.startsWith(call));
    }

    /** Runs the main looper one task at a time (its clock too) until cond holds; fails after 20 s. */
    public static void await(BooleanSupplier cond) {
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A zero next-task time means the looper has nothing queued; the thread then sleeps 2
            // ms so background threads can post or deliver.
            if (!main.getNextScheduledTaskTime().isZero()) {
                main.runOneTask();
                continue;
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Connects tm to the tracker stand-in over BLE; returns "done" or the fail reason. */
    public static String connect(TrackerManager tm, BluetoothDevice device, TrackerStandIn tracker, boolean withUart) {
        final AtomicReference<String> result = new AtomicReference<>();
        // The count taken before connecting lets the first wait notice only the GATT that this
        // call creates.
        final int gatts = shadowOf(device).getBluetoothGatts().size();
        tm.connect(device).done(d -> result.set("done")).fail((d, status) -> result.set("fail " + status)).enqueue();
        await(() -> shadowOf(device).getBluetoothGatts().size() > gatts);
        tracker.acceptGatt(device, withUart);
        await(() -> result.get() != null);
        return result.get();
    }

    @Override public void onRequest(String addr, BaseRequest request) { add("onRequest", request); }
    @Override public void onResponse(String addr, BaseResponse response) { add("onResponse", response); }
    @Override public void onFileUpdateStarted(String addr, String fileName) { add("onFileUpdateStarted", fileName); }
    @Override public void onFileUpdateProgress(String addr, Integer percentage) { add("onFileUpdateProgress", percentage); }
    @Override public void onFileUpdateCompleted(String addr) { add("onFileUpdateCompleted", addr); }
    @Override public void onFileUpdateFailed(String addr, TSError error) { add("onFileUpdateFailed", error); }
    @Override public void onFwUptodate(String addr) { add("onFwUptodate", addr); }
    @Override public void onFwUpdated(String addr, TrackerInfo trackerInfo) { add("onFwUpdated", trackerInfo); }
    @Override public void onSerialConnected(UsbDevice device) { add("onSerialConnected", device); }
    @Override public void onSerialConnectError(Exception e) { add("onSerialConnectError", e); }
}
