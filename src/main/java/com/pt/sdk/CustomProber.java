/*
 * Builds a USB serial prober whose only table entry maps this vendor/product id pair to the CDC
 * ACM driver. A device with any other ids finds no driver through it.
 */
package com.pt.sdk;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Prober for the tracker's own USB vendor/product id, which the default prober does not know.
 */
public class CustomProber {
    public static final int VENDOR_ID = 0x1d50;
    public static final int PRODUCT_ID = 0x6170;

    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(VENDOR_ID, PRODUCT_ID, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
