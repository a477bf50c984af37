/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: only the members
 * that the SDK calls.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Maps USB vendor/product ids to driver classes. */
public class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> mProbeTable = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProbeTable.put(vendorId << 16 | productId, driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProbeTable.get(vendorId << 16 | productId);
    }
}
