/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: only the members
 * that the SDK calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * CDC-ACM device with one port: bulk transfers out; in, a reader thread queues one-byte
 * UsbRequests, and a read returns what came in until the line is idle for TRANSFER_GAP_MS, as one
 * transfer.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TRANSFER_GAP_MS = 20;
    private static final int CLOSED = -1;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = Collections.singletonList(new CdcAcmSerialPort());

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private int mControlIndex;
        private UsbEndpoint mReadEndpoint, mWriteEndpoint;
        private UsbRequest mReadRequest;
        private final LinkedBlockingQueue<Integer> mReceived = new LinkedBlockingQueue<>();
        private boolean mDtr, mRts;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) throw new IOException("Already open");
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                final UsbInterface usbInterface = mDevice.getInterface(i);
                if (!connection.claimInterface(usbInterface, true)) throw new IOException("Could not claim interface " + i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) mControlIndex = usbInterface.getId();
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    final UsbEndpoint ep = usbInterface.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = ep; else mWriteEndpoint = ep;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) throw new IOException("No bulk endpoints");
            final UsbRequest request = new UsbRequest();
            request.initialize(connection, mReadEndpoint);
            mReadRequest = request;
            mConnection = connection;
            mReceived.clear();
            new Thread(() -> {
                final ByteBuffer buf = ByteBuffer.allocate(1);
                while (request.queue(buf) && connection.requestWait() == request) {
                    mReceived.add(buf.get(0) & 0xff);
                    buf.clear();
                }
                mReceived.add(CLOSED);
            }, "CdcAcmReader").start();
        }

        private void control(int request, int value, byte[] data) throws IOException {
            final int len = data == null ? 0 : data.length;
            if (mConnection.controlTransfer(0x21, request, value, mControlIndex, data, len, 5000) < 0) {
                throw new IOException("Control request " + request + " failed");
            }
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Any stop-bits value other than 1 is sent as code 2, and no argument is checked;
            // usb-serial-for-android sends 1.5 stop bits as code 1 and throws
            // IllegalArgumentException for an invalid baud rate, data bits, stop bits or parity.
            final byte stopBitsCode = (byte) (stopBits == 1 ? 0 : 2);
            control(SET_LINE_CODING, 0, new byte[] {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stopBitsCode, (byte) parity, (byte) dataBits});
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            mDtr = value;
            control(SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            mRts = value;
            control(SET_CONTROL_LINE_STATE, (mDtr ? 1 : 0) | (mRts ? 2 : 0), null);
        }

        /** CDC-ACM has no buffers to purge. */
        @Override
        public void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (mConnection == null) throw new IOException("Not open");
            final int len = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (len < 0) throw new IOException("Write failed");
            return len;
        }

        @Override
        public int read(byte[] dest) throws IOException {
            try {
                int n = 0;
                Integer b = mReceived.take();
                while (b != CLOSED) {
                    dest[n++] = (byte) (int) b;
                    b = n < dest.length ? mReceived.poll(TRANSFER_GAP_MS, TimeUnit.MILLISECONDS) : null;
                    if (b == null) return n;
                }
                mReceived.add(CLOSED);
                if (n > 0) return n;
                throw new IOException("Connection closed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void close() {
            // Closing a port that is not open returns silently here, and no interface is released;
            // the library's close throws IOException when the port is already closed and releases
            // its interfaces.
            if (mConnection == null) return;
            mReadRequest.close();
            mConnection.close();
            mConnection = null;
        }
    }
}
