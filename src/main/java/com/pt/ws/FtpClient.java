/*
 * Reads a whole file from an ftp URL through java.net.URL's stream. Any I/O error returns null
 * with err code -1, the same code AwsClient uses.
 */
package com.pt.ws;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a firmware file from an ftp URL (credentials, if any, in the URL).
 */
public class FtpClient {
    public byte[] getFile(String url, PtError err) {
        try (InputStream is = new URL(url).openStream()) {
            return is.readAllBytes();
        } catch (IOException e) {
            err.set(-1, e.toString());
            return null;
        }
    }
}
