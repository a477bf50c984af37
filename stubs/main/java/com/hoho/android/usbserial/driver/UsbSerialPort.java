/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: only the members
 * that the SDK calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {
    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    /** Returns the number of bytes written. */
    int write(byte[] src, int timeoutMillis) throws IOException;

    /** Blocks until data arrives; returns the number of bytes read into dest. */
    int read(byte[] dest) throws IOException;

    void close() throws IOException;
}
