/*
 * Stand-in for the tracker device (test side). It plays the tracker behind Robolectric's USB
 * shadows (reads what the SDK writes, answers with incoming data) and its Bluetooth shadows (a
 * discoverable UART service; it sees each write through the GATT callback, acknowledges it later,
 * as a device does, and answers with TX notifications). It answers each request from its own state, and takes a file transfer as a
 * tracker would: it gathers the records, checks each header's seq and length, then sends RFE.
 */
package com.pt.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Both transports end in mSend, which plugInto or acceptGatt sets, so one of them must run before
 * send or any answer can go out. Control bytes arrive from the USB reader thread, or are posted to
 * the main looper for BLE. The synchronized onControlBytes gathers them until a CR, cuts the line
 * after its first "$", and logs it to wire before onFrame splits out the type and key=value pairs
 * and replies. Binary records skip that path. onRecord expects each seq to equal records modulo 4,
 * so RFS, which resets the count, the buffer and the error flag, must come before a transfer. The
 * eof bit then stores the file and sends RFE.
 */
public class TrackerStandIn {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /** Bytes per TX notification, so that a longer frame comes in several. */
    private static final int NOTIFY_CHUNK = 40;

    public String mvi = "5.0.1,501";
    public String bvi = "2.1.0,210";
    /** Answers GetSystemVar and SetSystemVar. */
    public final Map<String, String> vars = new HashMap<>();
    /** fus of the next RFE; by default 0 (file OK) when the rebuilt file has the announced length. */
    public Integer forcedFus;

    /** Each frame on the link, without "$" and CR: "> " + what the SDK wrote, "< " + what this sent. */
    public final List<String> wire = new CopyOnWriteArrayList<>();
    /** Each file rebuilt from the records of a whole transfer. */
    public final List<byte[]> files = new CopyOnWriteArrayList<>();
    /** Records of the last transfer. */
    public volatile int records;
    private final ByteArrayOutputStream mFile = new ByteArrayOutputStream();
    private int mAnnounced;
    private boolean mRecordError;

    private final StringBuilder mLine = new StringBuilder();
    private Consumer<byte[]> mSend;

    // ---------------------------------------------------------------- USB

    /** Attaches the tracker to the USB bus as a CDC-ACM device with the tracker's ids. */
    public UsbDevice attachUsb(Context ctx) {
        final UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        final UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        control.setEndpoints(new UsbEndpoint[0]);
        data.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        final UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new UsbInterface[] {control, data});
        final UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", CustomProber.VENDOR_ID, CustomProber.PRODUCT_ID,
                UsbConstants.USB_CLASS_COMM, 0, 0, "PT", "Tracker", "1.0", new UsbConfiguration[] {config}, "1",
                false, false, false, false, false).build((IUsbSerialReader) Proxy.newProxyInstance(
                IUsbSerialReader.class.getClassLoader(), new Class<?>[] {IUsbSerialReader.class}, (proxy, m, args) -> null));
        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Takes the other end of the connection that the SDK's socket opened, and serves it. */
    public void plugInto(SerialSocket socket) throws ReflectiveOperationException {
        final Field f = SerialSocket.class.getDeclaredField("connection");
        f.setAccessible(true);
        final ShadowUsbDeviceConnection usb = shadowOf((UsbDeviceConnection) f.get(socket));
        mSend = usb::writeIncomingData;
        final Thread t = new Thread(() -> {
            try (InputStream in = usb.getOutgoingDataStream()) {
                for (int b = in.read(); b >= 0; b = in.read()) onControlBytes(new byte[] {(byte) b});
            } catch (IOException ignored) {
                // unplugged
            }
        }, "TrackerStandIn-USB");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- BLE

    /** A device that the adapter finds, named as given. */
    public static BluetoothDevice bleDevice(String address, String name) {
        final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Answers the GATT connection that the SDK started last: offers the UART service (or, without it, a
     * battery service with the same characteristics), watches
     * each write and connects.
     */
    public void acceptGatt(BluetoothDevice device, boolean withUart) {
        final List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        final BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattService service = new BluetoothGattService(withUart ? Uart.RX_SERVICE_UUID : BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(Uart.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(new BluetoothGattCharacteristic(Uart.RX_CHAR_UUID, write, 0));
        service.addCharacteristic(tx);
        service.addCharacteristic(new BluetoothGattCharacteristic(Uart.RX_BIN_CHAR_UUID, write, 0));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        final BluetoothGattCallback app = shadow.getGattCallback();
        final Handler main = new Handler(Looper.getMainLooper());
        mSend = frame -> main.post(() -> {
            for (int i = 0; i < frame.length; i += NOTIFY_CHUNK) {
                tx.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + NOTIFY_CHUNK)));
                app.onCharacteristicChanged(gatt, tx);
            }
        });
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] value = c.getValue().clone();
                if (c.getUuid().equals(Uart.RX_BIN_CHAR_UUID)) onRecord(value);
                else main.post(() -> onControlBytes(value));
                main.post(() -> app.onCharacteristicWrite(g, c, status));
            }
        });
        gatt.connect();
    }

    // ---------------------------------------------------------------- the tracker

    /** Sends the app a frame such as "REV&ev=1&...". */
    public void send(String frame) {
        wire.add("< " + frame);
        mSend.accept(("$" + frame + "\r").getBytes());
    }

    private synchronized void onControlBytes(byte[] bytes) {
        for (byte b : bytes) {
            if (b != '\r') {
                mLine.append((char) b);
                continue;
            }
            final String frame = mLine.substring(mLine.indexOf("$") + 1);
            mLine.setLength(0);
            wire.add("> " + frame);
            onFrame(frame);
        }
    }

    private void onFrame(String frame) {
        final String[] parts = frame.split("&");
        final Map<String, String> kv = new HashMap<>();
        for (int i = 1; i < parts.length; i++) {
            final String[] pair = parts[i].split("=", 2);
            kv.put(pair[0], pair[1]);
        }
        final String type = parts[0];
        switch (type) {
            case "RIF":
                send("SIF&mvi=" + mvi + "&bvi=" + bvi);
                break;
            case "RFS":
                mAnnounced = Integer.parseInt(kv.get("flen"));
                mFile.reset();
                records = 0;
                mRecordError = false;
                send("SFS&st=0");
                break;
            case "RGV":
                send("SGV&var=" + kv.get("var") + "&val=" + vars.get(kv.get("var")));
                break;
            case "RSV":
                vars.put(kv.get("var"), kv.get("val"));
                send("SSV&st=0");
                break;
            default:
                // The app's own responses (such as SFE) are not answered.
                if (type.startsWith("R")) send("S" + type.substring(1) + "&st=0");
        }
    }

    /** One 20-byte record: header (bit 7 eof, bits 5-6 seq, bits 0-4 length), then the payload. */
    private void onRecord(byte[] record) {
        final int hdr = record[0] & 0xff;
        final int len = hdr & 0x1f;
        if (record.length != 20 || ((hdr >> 5) & 3) != records % 4 || len > 19) mRecordError = true;
        else mFile.write(record, 1, len);
        records++;
        if ((hdr & 0x80) != 0) {
            files.add(mFile.toByteArray());
            final int fus = forcedFus != null ? forcedFus : (!mRecordError && mFile.size() == mAnnounced ? 0 : 1);
            send("RFE&fus=" + fus);
        }
    }
}
