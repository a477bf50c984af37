/*
 * Reports how opening the USB serial link ended: the connected UsbDevice, or the exception that
 * stopped it.
 */
package com.pt.sdk;

import android.hardware.usb.UsbDevice;

/**
 * The app's callbacks for the state of the USB serial link.
 */
public interface SerialManagerCallbacks {
    void onSerialConnected(UsbDevice device);
    void onSerialConnectError(Exception e);
}
