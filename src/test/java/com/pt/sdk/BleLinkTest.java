/*
 * Robolectric tests of a BLE link to a tracker, run through TrackerManager: connecting, frames in
 * both directions, file updates sent in records, and logging. setUp grants BLUETOOTH_CONNECT,
 * enables the adapter and builds a fresh TrackerManager. connect then links it to the tracker
 * field, so the frames written by the manager are expected in tracker.wire, and frames from
 * tracker.send come back as callbacks checked through cb.
 */
package com.pt.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.pt.sdk.request.ClearDiagTroubleCodes;
import com.pt.sdk.request.ClearStoredEvents;
import com.pt.sdk.request.ConfigureSPNEvent;
import com.pt.sdk.request.GetDiagTroubleCodes;
import com.pt.sdk.request.GetStoredEventsCount;
import com.pt.sdk.request.GetSystemVar;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.GetVehicleInfo;
import com.pt.sdk.request.RetrieveStoredEvents;
import com.pt.sdk.request.SetSystemVar;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.GetTrackerInfoResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.log.LocalLogSession;
import no.nordicsemi.android.log.LogContract;
import no.nordicsemi.android.log.localprovider.LocalLogContentProvider;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TrackerStandIn tracker = new TrackerStandIn();
    private final Recorder cb = new Recorder();
    private final BluetoothDevice device = TrackerStandIn.bleDevice("00:11:22:33:44:55", "PT-1");
    /**
     * Rebuilt by setUp, so no state carries over between tests or between the two attempts in
     * bleConnect.
     */
    private TrackerManager tm;

    @Before
    public void setUp() {
        // Android 12 and later check this permission on Bluetooth connect calls.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        tm = new TrackerManager(app);
        tm.setTrackerManagerCallbacks(cb);
    }

    /**
     * withUart decides whether the device offers the Uart service. The result is "done", or "fail
     * " plus a FailCallback reason, as bleConnect checks.
     */
    private String connect(boolean withUart) {
        return Recorder.connect(tm, device, tracker, withUart);
    }

    /** The UART service is required; a disconnect clears the cached tracker info. */
    @Test
    public void bleConnect() {
        // Without the Uart service the connection fails with REASON_DEVICE_NOT_SUPPORTED.
        assertEquals("fail " + FailCallback.REASON_DEVICE_NOT_SUPPORTED, connect(false));
        // A new TrackerManager with the same callbacks for the second attempt, so nothing from the
        // failed one is reused.
        setUp();
        assertEquals("done", connect(true));
        assertTrue(tm.isReady());
        tm.sendRequest(new GetTrackerInfo(), null, null);
        // The info arrives later, from the SIF answer, so the test polls until it is set.
        Recorder.await(() -> tm.getTrackerInfo() != null);
        tm.disconnect().enqueue();
        Recorder.await(() -> !tm.isConnected());
        assertNull(tm.getTrackerInfo());
    }

    /** Over BLE: tracker requests, each over several notifications, reach onRequest as their class. */
    @Test
    public void trackerRequestsOverBle() {
        connect(true);
        // The frame type picks the class: REV gives TelemetryEventRequest, RSE gives
        // StoredTelemetryEventRequest and RSN gives SPNEventRequest. The casts below throw if
        // dispatch goes wrong.
        tracker.send("REV&ev=1&geo=45.5,-73.6&dt=20261216T100000&odo=12345");
        tracker.send("RSE&ev=2&geo=45.4,-73.5&dt=20261215T080000&odo=12000");
        tracker.send("RSN&spn=190&val=1500.25&dt=20261216T100001");
        Recorder.await(() -> cb.got.size() == 3);
        // Arrival order matches sending order, so index 0 is the REV frame, with odo 12345 parsed
        // as a long.
        assertEquals(12345, ((TelemetryEventRequest) cb.got.get(0)).mTm.mOdometer);
        assertEquals("20261215T080000", ((StoredTelemetryEventRequest) cb.got.get(1)).mTm.mDateTime);
        // SPN values stay as text, so 1500.25 is compared as a string, not parsed.
        assertEquals("1500.25", ((SPNEventRequest) cb.got.get(2)).getValue(BaseRequest.Key.val));
    }

    /** Over BLE: each request gets its response class through onResponse; SIF is cached. */
    @Test
    public void requestsAndResponsesOverBle() {
        connect(true);
        // One request of each kind, in a fixed order. SetSystemVar comes before GetSystemVar so
        // that the read sees the mi just written.
        final List<BaseRequest> requests = Arrays.asList(new GetTrackerInfo(), new GetDiagTroubleCodes(), new ClearDiagTroubleCodes(),
                new GetStoredEventsCount(), new RetrieveStoredEvents(), new ClearStoredEvents(), new SetSystemVar("odo.unit", "mi"),
                new GetSystemVar("odo.unit"), new GetVehicleInfo(), new ConfigureSPNEvent(190, true));
        for (BaseRequest r : requests) tm.sendRequest(r, null, null);
        // Waits until one callback per request has arrived.
        Recorder.await(() -> cb.got.size() == requests.size());
        final List<String> got = new ArrayList<>();
        for (Object o : cb.got) got.add(o.getClass().getSimpleName());
        // Responses are expected in request order, each as the response class matching its
        // request.
        assertEquals(Arrays.asList("GetTrackerInfoResponse", "GetDiagTroubleCodesResponse", "ClearDiagTroubleCodesResponse",
                "GetStoredEventsCountResponse", "RetrieveStoredEventsResponse", "ClearStoredEventsResponse", "SetSystemVarResponse",
                "GetSystemVarResponse", "GetVehicleInfoResponse", "ConfigureSPNEventResponse"), got);
        // Index 7 is GetSystemVarResponse; its val echoes the value set two requests earlier.
        assertEquals("mi", ((BaseResponse) cb.got.get(7)).getValue(BaseRequest.Key.val));
        // 501 is the tracker's starting mvi level, the same level FirmwareServiceTest sees sent to
        // the service.
        assertEquals(501, tm.getTrackerInfo().mvi.level);
        // TrackerInfo does not override equals, so this holds only if the cached info is the very
        // object the response built.
        assertEquals(tm.getTrackerInfo(), ((GetTrackerInfoResponse) cb.got.get(0)).mTi);
    }

    /**
     * Each byte is i*7 cut to 8 bits, so index 40 gives 280, stored as 24. Neighbouring bytes
     * differ, so a lost or shifted record changes the data compared.
     */
    private static byte[] content(int length) {
        final byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 7);
        return b;
    }

    /** A file pushed in records is rebuilt by the tracker; its RFE ends the update. */
    @Test
    public void updateFromFile() {
        connect(true);
        final byte[] fw = content(50);
        // The test expects 0 back when the transfer starts; type 7 goes out as ftype.
        assertEquals(0, tm.update(app, "fw.bin", 7L, fw));
        assertTrue(tm.isUpdating());
        // Completion needs both the callback and the SFE answer with st=0 written back to the
        // tracker.
        Recorder.await(() -> cb.has("onFileUpdateCompleted") && tracker.wire.contains("> SFE&st=0"));
        // The first file rebuilt from its records must match byte for byte.
        assertArrayEquals(fw, tracker.files.get(0));
        // The first frame written is the RFS announcement; sortedKv orders its pairs so that key
        // order doesn't matter.
        assertEquals("> RFS&flen=50&fname=fw.bin&ftype=7", sortedKv(tracker.wire.get(0)));
        final List<Integer> progress = new ArrayList<>();
        // Progress percentages are the only Integer values in cb.got.
        for (Object o : cb.got) if (o instanceof Integer) progress.add((Integer) o);
        // This matches 19-byte records: 19 of 50 bytes is 38%, 38 is 76% and 50 is 100%, followed
        // by a second 100.
        assertEquals(Arrays.asList(38, 76, 100, 100), progress);
        // The update flag is clear again once the RFE has ended the transfer.
        assertFalse(tm.isUpdating());
    }

    /**
     * Sorts every part after the first, which holds the direction and frame type: ">
     * RFS&ftype=7&fname=fw.bin&flen=50" becomes "> RFS&flen=50&fname=fw.bin&ftype=7".
     */
    private static String sortedKv(String frame) {
        final String[] p = frame.split("&");
        Arrays.sort(p, 1, p.length);
        return String.join("&", p);
    }

    /** A cancel stops the records; a tracker that finds the file bad fails the update. */
    @Test
    public void updateFromFileCanceledOrFailed() throws InterruptedException {
        connect(true);
        // 19 × 400 bytes is 400 records of 19 bytes, long enough to cancel partway through.
        tm.update(app, "big.bin", 7L, content(19 * 400));
        // Waits for five records so that the cancel lands in the middle of the transfer.
        Recorder.await(() -> tracker.records >= 5);
        tm.cancelUpdate();
        Recorder.await(() -> !tm.isUpdating());
        // The pause and the idle main looper let writes already queued finish, so the count below
        // includes everything sent after the cancel.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // A few records in flight may still arrive, but fewer than ten of 400 shows that the
        // stream stopped.
        assertTrue("records " + tracker.records, tracker.records < 10);
        assertFalse(cb.has("onFileUpdateCompleted"));

        // The tracker now reports fus 1, which FileTransferResultRequest maps to FILE_ERROR.
        tracker.forcedFus = 1;
        tm.update(app, "fw.bin", 7L, content(40));
        Recorder.await(() -> cb.has("onFileUpdateFailed"));
        // A 40-byte file is three records, 19 + 19 + 2, all sent before the failed result. records
        // is expected to count only this file, since it was at least 5 before.
        assertEquals(3, tracker.records);
        assertFalse(cb.has("onFileUpdateCompleted"));
        assertFalse(tm.isUpdating());
    }

    /** log() goes to the nRF Logger session and to Logcat. */
    @Test
    public void bleLog() {
        // Registers LogProvider under its authority so that the session below can write to it.
        Robolectric.setupContentProvider(LogProvider.class, LogProvider.AUTHORITY.getAuthority());
        final LocalLogSession session = LocalLogSession.newSession(app, LogProvider.AUTHORITY, "key", "tracker");
        // From here on, the manager's log calls also go into this session.
        tm.setLogger(session);
        tm.log(Log.WARN, "link lost");
        // Reads the session's entries; the last one must be the message just logged.
        try (Cursor c = app.getContentResolver().query(session.getSessionEntriesUri(), null, null, null, null)) {
            assertTrue(c.moveToLast());
            assertEquals("link lost", c.getString(c.getColumnIndexOrThrow(LogContract.Log.DATA)));
            // Log.WARN is expected to be stored as the provider's WARNING level.
            assertEquals(LogContract.Log.Level.WARNING, c.getInt(c.getColumnIndexOrThrow(LogContract.Log.LEVEL)));
        }
        // The same message also reaches Logcat under the tag TrackerManager.
        final ShadowLog.LogItem item = ShadowLog.getLogsForTag("TrackerManager").get(0);
        assertEquals("link lost", item.msg);
        assertEquals(Log.WARN, item.type);
    }

    /**
     * Content provider for the test's log sessions. Its authority must match the one given to
     * setupContentProvider and newSession.
     */
    public static class LogProvider extends LocalLogContentProvider {
        static final Uri AUTHORITY = Uri.parse("content://com.pt.sdk.test.log");

        @Override
        protected Uri getAuthorityUri() {
            return AUTHORITY;
        }
    }
}
