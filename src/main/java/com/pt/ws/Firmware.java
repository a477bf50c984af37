/*
 * Plain mutable holder, filled field by field from one JSON object in FirmwareMgt.query.
 */
package com.pt.ws;

/**
 * One firmware file offered by the web service. url is "host/path" for http, or a whole ftp URL.
 */
public class Firmware {
    public String model;
    public String versionLabel;
    public int versionLevel;
    public String url;
    public long type;
}
