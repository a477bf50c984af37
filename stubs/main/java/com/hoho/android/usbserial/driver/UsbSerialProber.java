/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: only the members
 * that the SDK calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** Finds the driver for a USB device through a ProbeTable. */
public class UsbSerialProber {
    private final ProbeTable mProbeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        mProbeTable = probeTable;
    }

    /** This replacement knows no chips of its own: its default table is empty. */
    public static UsbSerialProber getDefaultProber() {
        // The library's default prober lists the vendor and product ids of the chips it supports,
        // so it finds drivers that this empty table never returns.
        return new UsbSerialProber(new ProbeTable());
    }

    /** Returns a driver for the device, or null when the table has none. */
    public UsbSerialDriver probeDevice(UsbDevice usbDevice) {
        final Class<? extends UsbSerialDriver> driverClass =
                mProbeTable.findDriver(usbDevice.getVendorId(), usbDevice.getProductId());
        if (driverClass == null) return null;
        try {
            return driverClass.getConstructor(UsbDevice.class).newInstance(usbDevice);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
