/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: only the members
 * that the SDK calls.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

/** Reads a port on the thread that runs it and hands each read to its Listener. */
public class SerialInputOutputManager implements Runnable {
    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private volatile Listener mListener;
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Ends run() at its next read; closing the port ends a read that waits. */
    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        final byte[] buf = new byte[4096];
        try {
            while (mRunning) {
                final int len = mPort.read(buf);
                final Listener listener = mListener;
                if (mRunning && len > 0 && listener != null) listener.onNewData(Arrays.copyOf(buf, len));
            }
        } catch (IOException | RuntimeException e) {
            final Listener listener = mListener;
            if (mRunning && listener != null) listener.onRunError(e);
        }
    }
}
