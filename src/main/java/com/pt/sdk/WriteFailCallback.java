/*
 * Extends the BLE library's FailCallback with a USB counterpart, so one object handles a failed
 * write on either link.
 */
package com.pt.sdk;

import android.hardware.usb.UsbDevice;

import no.nordicsemi.android.ble.callback.FailCallback;

/**
 * Called when a frame could not be written, over BLE (onRequestFailed) or USB.
 */
public interface WriteFailCallback extends FailCallback {
    void onUsbRequestFailed(UsbDevice device);
}
