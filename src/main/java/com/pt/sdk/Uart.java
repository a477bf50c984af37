/*
 * Fixed 128-bit UUIDs of one GATT service and its characteristics, which both ends of the link
 * must agree on. The five ids differ from one another only in their first group.
 */
package com.pt.sdk;

import java.util.UUID;

/**
 * The tracker's UART service: control frames are written to RX and notified on TX; file records
 * are written to RX_BIN.
 */
public class Uart {
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_BIN_CHAR_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_BIN_CHAR_UUID = UUID.fromString("6e400005-b5a3-f393-e0a9-e50e24dcca9e");
}
