/*
 * Sends every web service request through one static call. It opens an HttpURLConnection, adds the
 * SDK's API key header, posts a JSON body when one is given, and returns the body of a 200 answer.
 * Failures never throw: they return null with the PtError filled, holding code -1 for I/O errors
 * or the HTTP status otherwise.
 */
package com.pt.ws;

import com.pt.sdk.Configuration;
import com.pt.sdk.Sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the firmware web service and of its file store.
 */
public class AwsClient {
    /** Header that carries the API key on every call. */
    public static final String API_KEY_HEADER = "X-Api-Key";

    /** The web service's address (Configuration.WS_URL) followed by path. */
    public static String wsUrl(String path) {
        return Configuration.mStringProps.get(Configuration.WS_URL) + path;
    }

    /** Downloads "http://" + url. */
    public byte[] getFile(String url, PtError err) {
        // A null body makes call issue a plain GET, and the url must come without a scheme, as the
        // http form of Firmware.url does.
        return call("http://" + url, null, err);
    }

    /** GET, or POST of a JSON body; returns the response body, or null after filling err. */
    public static byte[] call(String url, String body, PtError err) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestProperty(API_KEY_HEADER, Sdk.getInstance().getApiKey());
            if (body != null) {
                // With output enabled, HttpURLConnection sends a POST instead of its default GET.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not gone yet. Only 200 counts as
            // success, so 201 or 204 also return null.
            final int rc = c.getResponseCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                err.set(rc, c.getResponseMessage());
                return null;
            }
            try (InputStream is = c.getInputStream()) {
                return is.readAllBytes();
            }
        } catch (IOException e) {
            // -1 marks a transport failure, apart from real HTTP codes and from FirmwareMgt's -2
            // for a malformed answer.
            err.set(-1, e.toString());
            return null;
        }
    }
}
