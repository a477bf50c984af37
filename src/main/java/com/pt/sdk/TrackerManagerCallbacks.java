/*
 * Lists what the app is told about a tracker connection. It gets inbound requests and responses,
 * each already as its specific subclass. It also gets each update step: start, percentage
 * progress, completion or failure, then an up-to-date or updated outcome.
 */
package com.pt.sdk;

import com.pt.ws.TrackerInfo;

/**
 * The app's callbacks for frames from the tracker and for firmware updates. addr is the BLE
 * address, or the USB device name over USB.
 */
public interface TrackerManagerCallbacks {
    void onRequest(String addr, BaseRequest request);
    void onResponse(String addr, BaseResponse response);
    void onFileUpdateStarted(String addr, String fileName);
    void onFileUpdateProgress(String addr, Integer percentage);
    void onFileUpdateCompleted(String addr);
    void onFileUpdateFailed(String addr, TSError error);
    void onFwUptodate(String addr);
    void onFwUpdated(String addr, TrackerInfo trackerInfo);
}
