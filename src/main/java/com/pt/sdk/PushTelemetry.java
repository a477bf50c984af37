/*
 * Builds a JSON body once, at construction, from the tracker's address, position, time, odometer
 * and both version texts. run() then posts it to the service's /telemetry path. As a Runnable it
 * can go to any thread, and a failed post is only logged, never thrown.
 */
package com.pt.sdk;

import com.pt.TLog;
import com.pt.ws.AwsClient;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the tracker's last telemetry and versions to the firmware web service.
 */
public class PushTelemetry implements Runnable {
    private final JSONObject mBody = new JSONObject();

    public PushTelemetry(String addr, String geoloc, String dateTime, long odometer, TrackerInfo ti) {
        try {
            mBody.put("addr", addr).put("geoloc", geoloc).put("datetime", dateTime).put("odometer", odometer)
                    .put("mvi", ti.mvi.text).put("bvi", ti.bvi.text);
        } catch (JSONException e) {
            // The checked JSONException becomes an unchecked one, so callers need no try block.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void run() {
        PtError err = new PtError();
        // call returns null on a non-200 status or an I/O error, after filling err with the code
        // and message.
        if (AwsClient.call(AwsClient.wsUrl("/telemetry"), mBody.toString(), err) == null) {
            TLog.w("PT", "Telemetry push failed:" + err);
        }
    }
}
