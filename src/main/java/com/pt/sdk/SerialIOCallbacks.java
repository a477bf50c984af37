/*
 * Two hooks: a chunk of bytes as read, or the exception that broke the link.
 */
package com.pt.sdk;

/**
 * What SerialSocket hands on from the USB serial link.
 */
public interface SerialIOCallbacks {
    void onSerialData(byte[] data);
    void onSerialIoError(Exception e);
}
