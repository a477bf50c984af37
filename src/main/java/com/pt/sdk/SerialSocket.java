/*
 * Owns one open USB serial port, reads from it on a background reader and writes request and
 * response frames to it. Requests go out one at a time. The head of txQueue is the request
 * awaiting an answer, and when onNewData sees data beginning with "$S" it drops that head and
 * sends the next queued request. Responses bypass the queue and are written at once. connect must
 * come before any write. disconnect stops the reader, closes the port and connection, empties the
 * queue and unregisters the disconnect receiver.
 */
package com.pt.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.pt.TLog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialSocket implements SerialInputOutputManager.Listener {

    /**
     * Holds a frame already encoded by toBytes, together with the callbacks to run once it is
     * actually written from onNewData.
     */
    private class QueueItem {
        byte[]               data;
        WriteSuccessCallback scb;
        WriteFailCallback    fcb;

        QueueItem (BaseRequest req, WriteSuccessCallback scb, WriteFailCallback fcb) {
            this.data = req.toBytes();
            this.scb = scb;
            this.fcb = fcb;
        }

        QueueItem (BaseResponse resp, WriteSuccessCallback scb, WriteFailCallback fcb) {
            this.data = resp.toBytes();
            this.scb = scb;
            this.fcb = fcb;
        }
    }

    private static final int WRITE_WAIT_MILLIS = 2000;
    private final BroadcastReceiver disconnectBroadcastReceiver;
    private Context context;
    private SerialIOCallbacks listener;
    private UsbDeviceConnection connection;
    private UsbSerialPort serialPort;
    final UsbDevice device;

    private final Queue<QueueItem> txQueue;
    private SerialInputOutputManager ioManager;

    public SerialSocket(UsbDevice device) {
        this.device = device;
        this.txQueue = new LinkedList<QueueItem>();
        disconnectBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A DISCONNECT broadcast reaches the listener as an IOException before the socket
                // closes. For BleuManager that path also calls disconnect, and the second call
                // does no harm because disconnect null-checks each resource and ignores unregister
                // failures.
                if(listener != null) {
                    listener.onSerialIoError(new IOException("background disconnect"));
                }
                TLog.e("PT", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                disconnect();
            }
        };
    }

    public void connect(Context context, SerialIOCallbacks listener, UsbDeviceConnection connection, UsbSerialPort serialPort, int baudRate) throws IOException {
        // A SerialSocket connects once: serialPort stays set until disconnect clears it.
        if(this.serialPort != null)
            throw new IOException("already connected");
        this.context = context;
        this.listener = listener;
        this.connection = connection;
        this.serialPort = serialPort;

        // The receiver is registered before the port opens, so if open or setParameters throws,
        // disconnect must still be called to unregister it.
        context.registerReceiver(disconnectBroadcastReceiver, new IntentFilter(BleuManager.INTENT_ACTION_DISCONNECT));
        serialPort.open(connection);
        // These are usb-serial-for-android parameters: 8 data bits, 1 stop bit and parity code 0
        // (none).
        serialPort.setParameters(baudRate, 8, 1, 0);
        serialPort.setDTR(true);
        serialPort.setRTS(true);
        ioManager = new SerialInputOutputManager(serialPort, this);
        // The reader runs on its own new thread. onNewData and onRunError are called on that
        // thread, which ends when the reader stops.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(ioManager);
        executor.shutdown();
    }

    public synchronized void disconnect() {
        // The listener is cleared first, and the reader's listener is cleared before the reader
        // stops, so late data and errors never reach the caller during teardown.
        listener = null; // ignore remaining data and errors
        if (ioManager != null) {
            ioManager.setListener(null);
            ioManager.stop();
            ioManager = null;
        }
        if(serialPort != null) {
            try {
                serialPort.setDTR(false);
                serialPort.setRTS(false);
                serialPort.purgeHwBuffers(true, true);
            } catch (Exception ignored) {}
            try {
                serialPort.close();
            } catch (Exception ignored) {}
            serialPort = null;
        }
        if(connection != null) {
            connection.close();
            connection = null;
        }
        txQueue.clear();
        try {
            // This throws if the receiver was never registered or is already removed, or if
            // context is still null because connect never ran; each case is ignored so disconnect
            // can run more than once.
            context.unregisterReceiver(disconnectBroadcastReceiver);
        } catch (Exception ignored) {}
    }

    public synchronized void write(BaseRequest req, WriteSuccessCallback scb, WriteFailCallback fcb) throws IOException {
        if(this.serialPort == null) {
            throw new IOException("Device not connected");
        }

        try {
            // Send now only if nothing is outstanding; otherwise the queue sends it when a response arrives
            if (txQueue.isEmpty()) {
                int len = serialPort.write(req.toBytes(), WRITE_WAIT_MILLIS);
                if (len == req.toBytes().length) {
                    TLog.v("PT", "Serial Write:$" + req.toString() + "<CR>, len=" + len);
                    if (scb != null) scb.onUsbRequestCompleted(device);
                } else {
                    TLog.e("PT", "Serial Write Failed:$" + req.toString() + "<CR>, len=" + len);
                    if (fcb != null) fcb.onUsbRequestFailed(device);
                }
            }

            // The request is queued whether or not it was sent now, so the head stays the
            // outstanding one. For example, with one request pending, a second is only queued and
            // goes out when the first one's "$S" response arrives. If the immediate write throws,
            // the item is never queued.
            txQueue.add(new QueueItem(req, scb, fcb));
            TLog.v("PT", "Serial Write Queued. #" + txQueue.size());
        }
        catch (IOException ie) {
            if (fcb != null) fcb.onUsbRequestFailed(device);
        }
    }

    public synchronized void write(BaseResponse resp, WriteSuccessCallback scb, WriteFailCallback fcb) throws IOException {
        if(this.serialPort == null) {
            throw new IOException("Device not connected");
        }

        try {
            // Responses are written at once, with no queueing and no wait for an answer.
            int len = serialPort.write(resp.toBytes(), WRITE_WAIT_MILLIS);
            if (len == resp.toBytes().length) {
                TLog.v("PT", "Serial Write:$" + resp.toString() + "<CR>, len=" + len);
                if (scb != null) scb.onUsbRequestCompleted(device);
            } else {
                TLog.e("PT", "Serial Write Failed:$" + resp.toString() + "<CR>, len=" + len);
                if (fcb != null) fcb.onUsbRequestFailed(device);
            }
        }
        catch (IOException ie) {
            if (fcb != null) fcb.onUsbRequestFailed(device);
            // just pass failing res, pass to fcb
        }
    }

    /*
     * SerialInputOutputManager.Listener
     */
    public synchronized void onNewData(byte[] data) {
        if(listener != null) {
            listener.onSerialData(data);
        }

        // Remove last sent command from the queue
        // But check its a response
        String frame = new String(data);
        try {
            // Only data starting with "$S" counts as a response. remove throws
            // NoSuchElementException when nothing is outstanding, and the catch below logs it.
            if (frame.startsWith("$S")) {
                txQueue.remove();
                TLog.v("PT", "Response received. #" + txQueue.size());

                // immediately write next item
                if (!txQueue.isEmpty()) {
                    // The next item is peeked, not removed, so it stays the outstanding request
                    // until the following response.
                    QueueItem qi = txQueue.peek();

                    int len = serialPort.write(qi.data, WRITE_WAIT_MILLIS);
                    if (len == qi.data.length) {
                        TLog.v("PT", "Queued Serial Write:" + new String(qi.data) + "<CR>, len=" + len);
                        if (qi.scb != null) qi.scb.onUsbRequestCompleted(device);
                    } else {
                        TLog.e("PT", "Queued Serial Write Failed:$" + new String(qi.data) + "<CR>, len=" + len);
                        if (qi.fcb != null) qi.fcb.onUsbRequestFailed(device);
                    }
                }
            }
        }catch (NoSuchElementException nsee) {
            TLog.w("PT", " ** Response received but no outstanding Request found!");
        } catch (IOException ioe) {
            TLog.e("PT", " ** IO Error!");
            // A write error on the reader thread is reported the same way as a reader failure.
            onRunError(ioe);
        }
    }

    public void onRunError(Exception e) {
        if(listener != null) {
            listener.onSerialIoError(e);
        }
    }

    public UsbDevice getDevice() {
        return device;
    }

}
