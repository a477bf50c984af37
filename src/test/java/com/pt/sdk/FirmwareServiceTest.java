/*
 * Robolectric tests of firmware checks and updates against a local web service and, for one file,
 * an FTP server. setUp points WS_URL at service and sets the API key before building the
 * TrackerManager. Each test connects a tracker, has it send an event and its versions, then checks
 * the service calls, telemetry posts and update callbacks. tearDown stops service.
 */
package com.pt.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.pt.sdk.request.GetTrackerInfo;
import com.pt.ws.TrackerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FirmwareServiceTest {
    /**
     * Odometer 12345; sent right after connecting in both tests, before the versions are known.
     */
    private static final String EVENT = "REV&ev=1&geo=45.5,-73.6&dt=20261216T100000&odo=12345";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TrackerStandIn tracker = new TrackerStandIn();
    private final Recorder cb = new Recorder();
    private FirmwareServiceStandIn service;
    private TrackerManager tm;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = new FirmwareServiceStandIn();
        // The Configuration maps are static and shared, so each run overwrites WS_URL with this
        // service's address.
        Sdk.getInstance().setApiKey("key").setProp(Configuration.WS_URL, service.url());
        tm = new TrackerManager(app);
        tm.setTrackerManagerCallbacks(cb);
    }

    @After
    public void tearDown() {
        // Stops the service even when a test fails, since each setUp starts a new one.
        service.stop();
    }

    /** The update check of a HOS tracker, through CHFirmwareMgt. */
    @Test
    public void isUpdateAvailable() throws Exception {
        // The device name HOS-7 leads to the /chfirmware query asserted below.
        Recorder.connect(tm, TrackerStandIn.bleDevice("00:11:22:33:44:77", "HOS-7"), tracker, true);
        tracker.send(EVENT);
        Recorder.await(() -> cb.has("onRequest"));
        // With no tracker info yet the check answers false, and it sends RIF, expected as the
        // second frame on the wire.
        assertFalse(tm.isUpdateAvailable(app));
        Recorder.await(() -> tm.getTrackerInfo() != null);
        assertEquals("> RIF", tracker.wire.get(1));

        // Level 220 is above the tracker's bvi 210, so an update is available.
        service.offer("ble", "2.2.0", 220, 2, service.putFile("ble.bin", new byte[] {1}));
        assertTrue(tm.isUpdateAvailable(app));
        // Only the two levels are sent, without the BLE address.
        assertTrue(service.calls.contains("/chfirmware?mvi=501&bvi=210"));
        // The check also posts telemetry once, carrying the address and the mvi text from the SIF
        // answer.
        Recorder.await(() -> service.telemetry.size() == 1);
        assertEquals("00:11:22:33:44:77", service.telemetry.get(0).getString("addr"));
        assertEquals("5.0.1", service.telemetry.get(0).getString("mvi"));

        service.firmware.clear();
        // Level 500 is below mvi 501, so nothing offered is newer.
        service.offer("main", "5.0.0", 500, 1, service.putFile("main.bin", new byte[] {1}));
        assertFalse(tm.isUpdateAvailable(app));

        Sdk.getInstance().setApiKey(null);
        // With no API key the check throws IllegalArgumentException instead of reaching the
        // service.
        assertThrows(IllegalArgumentException.class, () -> tm.isUpdateAvailable(app));
    }

    /** Update from the web service, over http and ftp, then the tracker's reboot and reconnect. */
    @Test
    public void updateFromService() throws Exception {
        final byte[] mainFw = "main firmware 6.0.0, two records long".getBytes(); // 38 bytes: 2 x 19
        final byte[] bleFw = "ble firmware 2.2.0".getBytes();
        final FakeFtpServer ftp = new FakeFtpServer();
        // Anonymous login with no password check and the root as home, so the ftp URL needs no
        // credentials.
        final UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordCheckedDuringValidation(false);
        ftp.addUserAccount(anonymous);
        final UnixFakeFileSystem files = new UnixFakeFileSystem();
        final FileEntry bleFile = new FileEntry("/fw/ble.bin");
        bleFile.setContents(bleFw);
        files.add(bleFile);
        ftp.setFileSystem(files);
        // Port 0 lets the server take any free port, which is read back below with
        // getServerControlPort.
        ftp.setServerControlPort(0);
        ftp.start();
        try {
            // The port is only known once the server has started, so the test waits for that
            // first.
            Recorder.await(ftp::isStarted);
            Recorder.connect(tm, TrackerStandIn.bleDevice("00:11:22:33:44:55", "PT-1"), tracker, true);
            tracker.send(EVENT);
            // The tracker info must be known before update asks the service.
            tm.sendRequest(new GetTrackerInfo(), null, null);
            Recorder.await(() -> tm.getTrackerInfo() != null && cb.has("onRequest"));

            // The http offer comes without a scheme, which AwsClient.getFile adds; the ble offer
            // is a full ftp URL read by FtpClient.
            service.offer("main", "6.0.0", 600, 1, service.putFile("main.bin", mainFw));
            service.offer("ble", "2.2.0", 220, 2, "ftp://127.0.0.1:" + ftp.getServerControlPort() + "/fw/ble.bin");
            // 0 means the update started; both files are expected at the tracker in the order
            // offered.
            assertEquals(0, tm.update(app));
            Recorder.await(() -> cb.has("onFileUpdateCompleted"));
            // /firmware carries the BLE address with its colons escaped as %3A, then the two
            // levels.
            assertEquals("/firmware?addr=00%3A11%3A22%3A33%3A44%3A55&mvi=501&bvi=210", service.calls.get(0));
            assertTrue(cb.calls.containsAll(Arrays.asList("onFileUpdateStarted: main.bin", "onFileUpdateStarted: ble.bin")));
            assertArrayEquals(mainFw, tracker.files.get(0));
            assertArrayEquals(bleFw, tracker.files.get(1));

            // The tracker reports these versions after the reboot that follows the update.
            tracker.mvi = "6.0.0,600";
            tracker.bvi = "2.2.0,220";
            tm.disconnect().enqueue();
            Recorder.await(() -> !tm.isConnected());
            // After its reboot the tracker is found again, its name not yet known.
            Recorder.connect(tm, TrackerStandIn.bleDevice("00:11:22:33:44:55", null), tracker, true);
            // EV_BLE_ON marks the reboot; with the new versions it is expected to lead to
            // onFwUpdated and one telemetry post.
            tracker.send("REV&ev=" + EventParam.EV_BLE_ON + "&geo=45.5,-73.6&dt=20261216T101000&odo=12346");
            Recorder.await(() -> cb.has("onFwUpdated") && service.telemetry.size() == 1);
            // The updated callback carries the new main level 600.
            assertEquals(600, cb.last(TrackerInfo.class).mvi.level);
            // The post uses the new event's odometer, 12346, not the earlier 12345.
            assertEquals(12346, service.telemetry.get(0).getLong("odometer"));

            // Both offers now match the tracker's levels, so no update is available and update
            // ends in onFwUptodate.
            assertFalse(tm.isUpdateAvailable(app));
            tm.update(app);
            Recorder.await(() -> cb.has("onFwUptodate"));

            service.offer("main", "7.0.0", 700, 1, service.url().substring(7) + "/files/missing.bin");
            tm.update(app);
            Recorder.await(() -> cb.has("onFileUpdateFailed"));
            // A failed download leaves no update in progress.
            assertFalse(tm.isUpdating());
        } finally {
            // The FTP server is stopped even when an assertion fails.
            ftp.stop();
        }
    }
}
