/*
 * Turns a tracker's versions into a list of Firmware entries. get and CHFirmwareMgt.get build a
 * path prefix ending in ? or &, and query appends the two version levels, fetches by GET and
 * parses the JSON array. Errors return null with err filled, either by AwsClient or by the parsing
 * step.
 */
package com.pt.ws;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the web service which firmware a tracker, known by its BLE address, should get.
 */
public class FirmwareMgt {
    /** Returns the firmware newer than ti's versions (empty when up to date), or null on error. */
    public static List<Firmware> get(String addr, TrackerInfo ti, PtError err) {
        // Uri.encode escapes the colons of a BLE address as %3A, and the trailing & lets query
        // append its pairs directly.
        return query("/firmware?addr=" + Uri.encode(addr) + "&", ti, err);
    }

    /** GET path + the tracker's version levels; the answer is a JSON array of Firmware. */
    static List<Firmware> query(String path, TrackerInfo ti, PtError err) {
        // Only the numeric levels are sent, not the texts: levels 501 and 210 give
        // mvi=501&bvi=210.
        final byte[] body = AwsClient.call(AwsClient.wsUrl(path + "mvi=" + ti.mvi.level + "&bvi=" + ti.bvi.level), null, err);
        if (body == null) return null;
        try {
            final JSONArray a = new JSONArray(new String(body, StandardCharsets.UTF_8));
            final List<Firmware> lfw = new ArrayList<Firmware>();
            // An empty array gives an empty list, which means up to date. A missing or mistyped
            // field in any entry discards the whole list.
            for (int i = 0; i < a.length(); i++) {
                final JSONObject o = a.getJSONObject(i);
                final Firmware fw = new Firmware();
                fw.model = o.getString("model");
                fw.versionLabel = o.getString("versionLabel");
                fw.versionLevel = o.getInt("versionLevel");
                fw.url = o.getString("url");
                fw.type = o.getLong("type");
                lfw.add(fw);
            }
            return lfw;
        } catch (JSONException e) {
            // -2 tells a malformed answer apart from AwsClient's -1 transport error and from HTTP
            // codes.
            err.set(-2, e.toString());
            return null;
        }
    }
}
