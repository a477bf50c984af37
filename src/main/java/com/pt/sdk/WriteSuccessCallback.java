/*
 * Extends the BLE library's SuccessCallback with a USB counterpart, so one object handles a
 * completed write on either link.
 */
package com.pt.sdk;

import android.hardware.usb.UsbDevice;

import no.nordicsemi.android.ble.callback.SuccessCallback;

/**
 * Called when a frame is written, over BLE (onRequestCompleted) or USB.
 */
public interface WriteSuccessCallback extends SuccessCallback {
    void onUsbRequestCompleted(UsbDevice device);
}
