/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: only the members
 * that the SDK calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one USB serial device, with its ports. */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
