package com.pt.sdk;

import android.net.Uri;

import com.pt.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A ControlFrame object represents a command or response to or from an external device.
 */
public class ControlFrame {
    /**
     * Wire form is "$" + type + "&k=v&k=v" + CR. For example, "$SR&a=1\r" has type "SR".
     */
    public final static String SOR = "$";
    public final static char EOR = '\r';
    public final static String KVS = "&";
    public final static String SVS = ",";

    /** frame type */
    public final String mType;

    /**
     * This is a HashMap, so keys are unique and toString writes the pairs in no fixed order.
     */
    final HashMap<String, String> mParams = new HashMap<String, String>();

    /**
     * Used when you need a copy of a frame object
     */
    protected ControlFrame(ControlFrame from) {
        mType = from.mType;
        getKV().putAll(from.getKV());
    }

    /**
     * This is the constructor for creating a frame object to send to the terminal.
     *
     * @param type   frame type
     */
    protected ControlFrame(String type) {
        mType = type;
    }

    //
    //  Protected constructor for data transmitted by the hardware
    //

    protected ControlFrame(StringBuilder response) {
        String resp = response.toString();
        // Drops the first and last characters, taken to be "$" and CR. Input shorter than 2
        // characters throws StringIndexOutOfBoundsException.
        resp = resp.substring(1, resp.length() - 1);
        final int pos = resp.indexOf('&');
        // A frame with a type and no pairs, such as "$SR\r", is rejected here.
        if (pos == -1) {
            throw new IllegalArgumentException("No frame type could be located");
        }
        this.mType = resp.substring(0, pos);
        // Parsed as a URI query, so percent-escapes in keys and values are decoded.
        final Uri uri = Uri.parse('?'+resp.substring(pos + 1));
        final Set<String> keys = uri.getQueryParameterNames();
        for (String k : keys) {
            final String v = uri.getQueryParameter(k);
            mParams.put(k, v);
        }
    }

    /** HashMap of key/value pairs within a frame */
    public Map<String,String> getKV() {
        return mParams;
    }

    /** String encoded form of the frame, without $ at start or <CR> at end. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mType);
        Map<String,String> kvs = getKV();
        for (Map.Entry<String,String> me: kvs.entrySet()) {
            // Keys and values are written without escaping.
            sb.append(KVS).append(me.getKey()).append('=').append(me.getValue());
        }
        return sb.toString();
    }

    /** Byte encoded form of the frame, including $ at start and <CR> at end */
    public byte[] toBytes() {
        final byte[] payload = toString().getBytes(); // platform default charset
        final ByteArrayOutputStream os = new ByteArrayOutputStream(payload.length+2);
        try {
            os.write(36); // write $
            os.write(payload); // write payload
            os.write(EOR); // write <CR>
        } catch (IOException ex) {
            TLog.w("PT", "frame:", ex.fillInStackTrace());
        }
        return os.toByteArray();
    }
}
