/*
 * Manages one tracker over BLE or USB serial. It turns inbound text control frames into typed
 * requests and responses for the registered callbacks, and it sends outbound control frames and
 * binary firmware files. BLE notifications are buffered until a carriage return, while USB hands
 * over one frame per onSerialData call; both paths meet in _onRxRequest and _onRxResponse. A
 * firmware push runs through the TrackerUpdater: the tracker's FT_START response triggers
 * pushContent, and its FT_END request reports the result. Success is held in wasUpdatePerformed
 * until a BLE-on event prompts a tracker-info request, and that SIF response reports onFwUpdated.
 */
package com.pt.sdk;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.pt.TLog;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.FileTransferResultRequest;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.ClearDiagTroubleCodesResponse;
import com.pt.sdk.response.ClearStoredEventsResponse;
import com.pt.sdk.response.ConfigureSPNEventResponse;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetStoredEventsCountResponse;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.GetVehicleInfoResponse;
import com.pt.sdk.response.RetrieveStoredEventsResponse;
import com.pt.sdk.response.SetSystemVarResponse;
import com.pt.sdk.response.outbound.CompleteFileTransfer;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.WriteProgressCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.DataSplitter;
import no.nordicsemi.android.log.LogContract;

/**
 * The inherited isModeUsb flag chooses, for each send, between the serial socket and the BLE
 * characteristics; the update operations refuse USB mode.
 */
public class TrackerManager extends BleuManager{
   static public final String TAG = "PT";

    static public final int FT_CTRL = 0;
    static public final int FT_BLE = 1;

    /**
     * RX characteristics are written by the phone and TX ones notify it; the Bin pair carries file
     * records, and only its RX side is written in this class. All four are found on service
     * discovery and nulled on disconnect.
     */
    private BluetoothGattCharacteristic mRXCharacteristic, mTXCharacteristic;
    private BluetoothGattCharacteristic mRXBinCharacteristic, mTXBinCharacteristic;
    /**
     * When false, control writes are split into MTU-sized packets and file pushes go through the
     * 19-byte record splitter; nothing in this class sets it true.
     */
    private boolean mUseLongWrite = false;
    /**
     * Holds the tracker info from the latest SIF response; it is null before the first response
     * and after a disconnect.
     */
    protected TrackerInfo mTrackerInfo = null;
    /**
     * Created once in the constructor and kept for the life of the manager; its mState gates
     * FT_END handling and isUpdating.
     */
    private final TrackerUpdater mUpdater;
    /**
     * Handles BLE connection events for this manager and feeds complete control frames into the
     * shared dispatch methods.
     */
    private class TrackerGattCallback extends BleManagerGattCallback {
        // receives control frame notifications (aggregated till <cr>)
        protected StringBuilder mCtrlBuffer = new StringBuilder();

        /**
         * The notification handler is attached before notifications are enabled, so the first
         * frame is not missed; the MTU request is queued ahead of enabling notifications.
         */
        protected void initialize(){
            setNotificationCallback(mTXCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                    // A frame may arrive over several notifications, so each piece is appended as
                    // text until the terminator shows up.
                    String text = data.getStringValue(0);
                    log(LogContract.Log.Level.APPLICATION, "\"" + text + "\" received");
                    mCtrlBuffer.append(text);
                    // Only the last byte of this notification is tested, so a frame ends only when
                    // a carriage return closes a notification; a '\r' inside a packet leaves the
                    // buffer growing.
                    int last = data.size();

                    // collect frame till <cr>
                    if( data.getValue()[last-1] == '\r') {
                        // A frame is parsed only when '$' is the buffer's first character;
                        // otherwise the buffered text is thrown away by the reset below.
                        int spos = mCtrlBuffer.indexOf("$");
                        if( spos == 0 ) {
                            ControlFrame f = new ControlFrame(mCtrlBuffer);
                            // Types starting with R are handled as inbound requests and those
                            // starting with S as responses to our requests; the prefix alone
                            // decides.
                            if( f.mType.startsWith("R")) {
                                onRxRequest(device, new BaseRequest(f));
                            } else if( f.mType.startsWith("S")) {
                                onRxResponse(device, new BaseResponse(f));
                            } else {
                                TLog.w(TAG,"US: Unexpected control frame: "+f.mType);
                            }
                        }
                        // Cleared whether or not the frame parsed, so leftover text never prefixes
                        // the next frame.
                        mCtrlBuffer.setLength(0);
                    }
                }
            });
            // A 260-byte MTU lets longer control frames fit in fewer packets when the peer accepts
            // it.
            requestMtu(260).enqueue();
            enableNotifications(mTXCharacteristic).enqueue();

        }

        /**
         * Accepts the connection only if the UART service has RX and TX characteristics and RX
         * allows a write with or without response. The binary pair is not required here, although
         * pushContent writes to its RX side.
         */
        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(Uart.RX_SERVICE_UUID);
            if (service != null) {
                mRXCharacteristic = service.getCharacteristic(Uart.RX_CHAR_UUID);
                mTXCharacteristic = service.getCharacteristic(Uart.TX_CHAR_UUID);
                mRXBinCharacteristic = service.getCharacteristic(Uart.RX_BIN_CHAR_UUID);
                mTXBinCharacteristic = service.getCharacteristic(Uart.TX_BIN_CHAR_UUID);
            }

            boolean writeRequest = false;
            boolean writeCommand = false;
            if (mRXCharacteristic != null) {
                final int rxProperties = mRXCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
                // When acknowledged writes are offered, RX is set to the default write type;
                // otherwise long writes stay off and the no-response property must carry the
                // writes.
                if( writeRequest ) {
                    mRXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                } else {
                    mUseLongWrite = false;
                }
            }

            return mRXCharacteristic != null
                && mTXCharacteristic != null
                && (writeRequest || writeCommand);
        }


        /**
         * Drops everything tied to this link: the characteristics, a half-received frame, the
         * cached tracker info, the last event and the file-record counters.
         */
        @Override
        protected void onDeviceDisconnected() {
            mRXCharacteristic = null;
            mTXCharacteristic = null;
            mRXBinCharacteristic = null;
            mTXBinCharacteristic = null;
            mUseLongWrite = false;
            mCtrlBuffer.setLength(0);
            mTrackerInfo=null;
            // wasUpdatePerformed is kept: the tracker reboots after an update, and the BLE-on
            // event of the next connection completes it.
            mLastEv = null;
            mSendleft=0; mSeq=0; mNseq=0;
        }

        /**
         * Both forwarders pass the device MAC address as the callback address, whereas the USB
         * path passes the USB device name.
         */
        void onRxRequest(BluetoothDevice device, BaseRequest req) {
            String addr = device.getAddress();
            TrackerManager.this._onRxRequest(addr, req);
        }

        void onRxResponse(BluetoothDevice device, BaseResponse resp) {
            String addr = device.getAddress();
            TrackerManager.this._onRxResponse(addr, resp);
        }

    } // TrackerGattCallback


    /**
     * Called by the base manager; each call gives a fresh callback, and so an empty frame buffer.
     */
    protected BleManagerGattCallback getGattCallback(){
        return new TrackerGattCallback();
    }

    public TrackerManager( Context ctx ) {
        super(ctx);
        mUpdater = new TrackerUpdater(this);
    }

    /**
     * Must be set before any frame arrives, because the dispatch methods call it without a null
     * check.
     */
    public void setTrackerManagerCallbacks(@NonNull TrackerManagerCallbacks cb) {
        mCallbacks = cb;
    }

    protected @NonNull TrackerManagerCallbacks getTrackerManagerCallback() {
        return mCallbacks;
    }
    protected TrackerManagerCallbacks mCallbacks=null;

    /**
     * Set when the tracker reports a good file push; cleared only when a SIF response arrives
     * while a last event is known. A disconnect leaves it as it is.
     */
    boolean wasUpdatePerformed = false;
    /**
     * The most recent live telemetry event. Its location, time and odometer feed PushTelemetry,
     * and isUpdateAvailable returns false while it is null.
     */
    TelemetryEvent mLastEv = null;

    /**
     * Each type is tested in its own if, so a request is matched against every type in turn; only
     * an unexpected FT_END returns early.
     */
    void _onRxRequest(String addr, BaseRequest req) {
        if( req.mType.equals(BaseRequest.Type.EVENT.value()) ) {
            TelemetryEventRequest tmr = new TelemetryEventRequest(req);
            // Stored before the update check, so that the SIF response the check triggers can
            // upload it.
            mLastEv= tmr.mTm;
            // After a successful push, the BLE-on event requests tracker info; _onRxResponse then
            // finishes the update when that answer arrives.
            if( tmr.mTm.mEvent == EventParam.EV_BLE_ON && wasUpdatePerformed ) {
                GetTrackerInfo gti = new GetTrackerInfo();
                sendRequest(gti, null, null);
            }
            // Every live event still reaches the callbacks, including the one that triggered the
            // info request.
            mCallbacks.onRequest(addr, tmr);
        }

         if( req.mType.equals(BaseRequest.Type.STORED_EVENTS.value()) ) {
             StoredTelemetryEventRequest stmr = new StoredTelemetryEventRequest(req);
             mCallbacks.onRequest(addr, stmr);
         }

          if( req.mType.equals(BaseRequest.Type.SPN_DATA_EVENT.value()) ) {
                SPNEventRequest spner = new SPNEventRequest(req);
               mCallbacks.onRequest(addr, spner);
          }

        if( req.mType.equals(BaseRequest.Type.FT_END.value()) ) {
            FileTransferResultRequest fh = new FileTransferResultRequest(req);

            FileTransferResultRequest.FUP_STATUS fus = fh.getUpdateStatus();
            TLog.i(TAG,"TM: RFE, status="+req.getValue(BaseRequest.Key.fus));

            // RFE is accepted only while the updater pushes a file. Otherwise it is still acknowledged with
            // CompleteFileTransfer, but the updater is left untouched.
            if( mUpdater.mState != TrackerUpdater.ST_FILE_PUSH) {
                TLog.w(TAG,"TM: Ignoring unexpected RFE in state "+mUpdater.mState);
                CompleteFileTransfer cft = new CompleteFileTransfer(0);
                sendResponse(cft, null, null);
                return;
            }

            // FILE_OK advances the updater through its handler and marks the update done. Any
            // other status fails the updater with code 6 and flags it aborted.
            if( fus == FileTransferResultRequest.FUP_STATUS.FILE_OK ) {
                mUpdater.mHandler.sendEmptyMessage(TrackerUpdater.EV_FILE_PUSHED);
                wasUpdatePerformed = true;
            } else {
                mUpdater.failed(6,"Tracker upgrade status: " + fus);
                mUpdater.mIsAborted = true;
            }
            // The tracker is acknowledged on both outcomes.
            CompleteFileTransfer cft = new CompleteFileTransfer(0);
            sendResponse(cft, null, null);
        }//FT_END
    }

    /**
     * Wraps each response type in its typed class and forwards it to the callbacks; FT_START is
     * instead consumed here to start the file push.
     */
    void _onRxResponse(String addr, BaseResponse resp) {
        if( resp.mType.equals(BaseResponse.Type.SIF.value()) ) {
            GetTrackerInfoResponse tir = new GetTrackerInfoResponse(resp);
            // Cached on every SIF response, whether or not an update ran.
            mTrackerInfo = tir.mTi;
            if( wasUpdatePerformed ) {
                // Without a last event the flag stays set, so a later SIF response retries both
                // the upload and the onFwUpdated report.
                if( mLastEv != null ) {
                    // The upload runs on its own thread. The flag is cleared before onFwUpdated,
                    // so one update is reported once.
                    new Thread(new PushTelemetry(getBluetoothDevice().getAddress(), mLastEv.mGeoloc, mLastEv.mDateTime, mLastEv.mOdometer, mTrackerInfo)).start();
                    wasUpdatePerformed = false;
                    mCallbacks.onFwUpdated(addr, mTrackerInfo);
                }
            }
            mCallbacks.onResponse(addr, tir);
        }

        // The tracker's FT_START response is the cue to stream the updater's file; with no content
        // loaded it is only logged.
        if( resp.mType.equals(BaseResponse.Type.FT_START.value()) ) {
            if( mUpdater.mFileContent != null && mUpdater.mFileContent.length > 0 ) {
                pushContent(mUpdater.mFileContent);
            } else {
                TLog.w(TAG, "TM: Ignoring SFS, no file to send !!!");
            }
        }//FT_START
        if( resp.mType.equals(BaseResponse.Type.GET_DTC.value()) ) {
            GetDiagTroubleCodesResponse dtcr = new GetDiagTroubleCodesResponse(resp);
            mCallbacks.onResponse(addr, dtcr);
        }
        if( resp.mType.equals(BaseResponse.Type.CLEAR_STORED_EVENTS.value()) ) {
            ClearStoredEventsResponse cser = new ClearStoredEventsResponse(resp);
            mCallbacks.onResponse(addr, cser);
        }
        if( resp.mType.equals(BaseResponse.Type.GET_STORED_EVENTS_COUNT.value()) ) {
            GetStoredEventsCountResponse gsecr = new GetStoredEventsCountResponse(resp);
            mCallbacks.onResponse(addr, gsecr);
        }
        if( resp.mType.equals(BaseResponse.Type.RETRIEVE_STORED_EVENTS.value()) ) {
            RetrieveStoredEventsResponse rser = new RetrieveStoredEventsResponse(resp);
            mCallbacks.onResponse(addr, rser);
        }
        if( resp.mType.equals(BaseResponse.Type.CLEAR_DTC.value()) ) {
            ClearDiagTroubleCodesResponse cdtcr = new ClearDiagTroubleCodesResponse(resp);
            mCallbacks.onResponse(addr, cdtcr);
        }
        if( resp.mType.equals(BaseResponse.Type.GET_SYS_VAR.value()) ) {
            GetSystemVarResponse gsvr = new GetSystemVarResponse(resp);
            mCallbacks.onResponse(addr, gsvr);
        }
        if( resp.mType.equals(BaseResponse.Type.SET_SYS_VAR.value()) ) {
            SetSystemVarResponse ssvr = new SetSystemVarResponse(resp);
            mCallbacks.onResponse(addr, ssvr);
        }
        if( resp.mType.equals(BaseResponse.Type.GET_VEH_INFO.value()) ) {
            GetVehicleInfoResponse vir = new GetVehicleInfoResponse(resp);
            mCallbacks.onResponse(addr, vir);
        }
        if( resp.mType.equals(BaseResponse.Type.SET_SPN.value()) ) {
             ConfigureSPNEventResponse cspner = new ConfigureSPNEventResponse(resp);
             mCallbacks.onResponse(addr, cspner);
        }
    }

    /**
     * Unlike BLE, each call is taken as one whole frame with no buffering. data must hold at least
     * one byte because data[0] is read, and a frame not starting with '$' is dropped.
     */
    @Override
    public void onSerialData(byte [] data) {
        if( data[0] != '$' ) {
            TLog.w(TAG,"Serial Read (Ignored): "+new String(data));
            return;
        }
        TLog.v(TAG,"Serial Read: "+new String(data));

        StringBuilder sb = new StringBuilder();
        sb.append(new String(data));
        ControlFrame f = new ControlFrame(sb);
        // The USB device name stands in for the address passed to the callbacks.
        String addr = getUsbDevice().getDeviceName();

        if( f.mType.startsWith("R")) {
            _onRxRequest(addr, new BaseRequest(f));
        } else if( f.mType.startsWith("S")) {
            _onRxResponse(addr, new BaseResponse(f));
        } else {
            TLog.w(TAG,"TM: Unexpected control frame: "+f.mType);
        }
    }

    /**
     * Base handling runs first, then the lost link is logged.
     */
    @Override
    public void onSerialIoError(Exception e) {
       super.onSerialIoError(e);
       TLog.e(TAG,"TM:Device disconnected!");
    }

    /* Send outbound control responses */
    public void sendResponse(@NonNull BaseResponse resp, WriteSuccessCallback scb, WriteFailCallback fcb) {
        // In USB mode, a write to a closed link fails through fcb.
        if( isModeUsb ) {
            try {
                mSerialSocket.write(resp, scb, fcb);
            } catch (IOException e) {
                if (fcb != null) fcb.onUsbRequestFailed(mSerialSocket.getDevice());
            }
        }
        else {
            // In BLE mode with no RX characteristic, before discovery or after a disconnect, the
            // response is dropped and neither callback runs.
            if( mRXCharacteristic == null ) {
                return;
            }

            if (resp != null) {
                // Goes through the BLE request queue, so writes leave in call order after any
                // earlier queued operation.
                WriteRequest wr = writeCharacteristic(mRXCharacteristic, resp.toBytes()).with(new DataSentCallback() {
                    @Override
                    public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                        TrackerManager.this.log(LogContract.Log.Level.APPLICATION, "\"" + data.getStringValue(0) + "\" sent");
                    }
                });
                if (scb != null) wr.done(scb);
                if (fcb != null) wr.fail(fcb);
                // Without long writes the payload is split into packets sized by the negotiated
                // MTU.
                if (!mUseLongWrite) {
                    wr.split();
                }
                wr.enqueue();
            } // resp
        } // ble
    } // sendResponse


    /* Send outbound control requests */
    public void sendRequest(@NonNull BaseRequest req, WriteSuccessCallback scb, WriteFailCallback fcb) {
        // Same transport choice as sendResponse: the serial socket in USB mode, otherwise a queued
        // and split write to RX with optional success and failure callbacks.
        if( isModeUsb ) {
            try {
                mSerialSocket.write(req, scb, fcb);
            } catch (IOException e) {
                if (fcb != null) fcb.onUsbRequestFailed(mSerialSocket.getDevice());
            }
        }
        else {
            WriteRequest wr = writeCharacteristic(mRXCharacteristic, req.toBytes()).with(new DataSentCallback() {
                @Override
                public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                    TrackerManager.this.log(LogContract.Log.Level.APPLICATION,
                            "\"" + data.getStringValue(0) + "\" sent");
                }
            });
            if (scb != null) wr.done(scb);
            if (fcb != null) wr.fail(fcb);
            if (!mUseLongWrite) {
                wr.split();
            }
            wr.enqueue();
        }
    }

    /* Return cached TrackerInfo */
    public TrackerInfo getTrackerInfo() {
        return mTrackerInfo;
    }

    /* FW Upgrade related code */
    public boolean isUpdating() {
        // Any updater state other than idle counts as updating.
        return mUpdater.mState != TrackerUpdater.ST_IDLE;
    }


    /* Cancels the ongoing upgrade */
    public void cancelUpdate() {
        if( isModeUsb ) {
            throw new UnsupportedOperationException("TM: update over USB is not supported");
        }
        // Cancelling while idle does nothing.
        if( isUpdating() ) {
            mUpdater.cancel();
        }
    }


    /* returns: -1 if already updating, 0 otherwise. */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_NETWORK_STATE})
    public int update(Context ctx) {
        if( isModeUsb ) {
            throw new UnsupportedOperationException("update over USB not supported");
        }

        // Check basic config .
        String ak = Sdk.getInstance().getApiKey();
        // These checks run before the busy test, so a missing key or network throws even while an
        // update is running.
        if( TextUtils.isEmpty(ak) ) {
            throw new IllegalArgumentException("API Key is not configured!");
        }

        // check connectivity
        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isNetAvailable = activeNetwork != null &&
                activeNetwork.isConnected();
        if( !isNetAvailable ) {
            throw new IllegalStateException("TM: No network connectivity!");
        }

        if (isUpdating()) return -1;
        mUpdater.init();
        return 0;
    }

    /* returns: -1 if already updating, 0 otherwise. */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_NETWORK_STATE})
    public int update(Context ctx, String fileName, Long filetype, byte []content) {
        // Skips the API key and network checks of the other overload and hands the given file
        // straight to the updater.
        if( isModeUsb ) {
            throw new UnsupportedOperationException("TM: update over USB not supported");
        }

        if (isUpdating()) return -1;
        mUpdater.init(fileName, filetype, content);
        return 0;
    }

    /**
     * Record state shared with the splitter. mSendleft is the payload length of the record being
     * built, mSeq the two-bit sequence in its header, and mNseq a running record count kept modulo
     * 10.
     */
    int mSendleft=0, mSeq=0, mNseq=0;

    /**
     * Bit 7 marks the last record, bits 5 and 6 hold seq (0 to 3) and bits 0 to 4 the length (up
     * to 19). Example: eof, seq 2, len 7 gives 0x80|0x40|0x07 = 0xC7; a full middle record with
     * seq 1 gives 0x20|0x13 = 0x33.
     */
    byte getFrameHdr( boolean eof, int seq, int len ) {
        return  (byte) ((eof?0x80:0x00) | (seq << 5)  | len);
    }

    /**
     * Payload bytes per record; with the header byte a record is 20 bytes, the ATT payload of the
     * default 23-byte MTU.
     */
    static private final int MAX_FILEREC_LEN = 19;

    /**
     * Streams the whole file to the binary RX characteristic as one write, cut into 20-byte
     * records by the custom splitter. Progress is reported per packet and 100 on completion. The
     * splitter is called with increasing index until it returns null.
     */
    protected void pushContent(byte [] data) {
        // Brings counters left over from an earlier push back into range.
        mSeq %= 4;
        mNseq %= 10;

        DataSplitter ds = new DataSplitter() {
            @Nullable
            @Override
            public byte[] chunk(@NonNull final byte[] data, final int index, final int mtu) {
                boolean eof = false;
                // Trace for 38 bytes: index 0 gives pos 0 and 38 left, a full record; index 1
                // gives pos 19 and 19 left, full but not last; index 2 gives pos 38 and 0 left, an
                // empty last record; index 3 passes the end and stops. With 40 bytes, index 2
                // carries the last 2.
                int pos = index * MAX_FILEREC_LEN;
                mSendleft = data.length - pos;

                // A cancel flag set on the updater stops the push at the next record.
                if(!mUpdater.mIsCanceled && !mUpdater.mIsCanceled ) {
                    // pos equal to the length is let through, so a file whose length is a multiple
                    // of 19 still ends with an empty EOF record.
                    if (pos > data.length) {
                        TLog.v(TAG, "TM - End of data");
                        return null;
                    }
                    // A record is marked last only when fewer than 19 bytes remain; exactly 19
                    // remaining gives a full record that is not last.
                    if (mSendleft >= MAX_FILEREC_LEN) {
                        mSendleft = MAX_FILEREC_LEN;
                    } else {
                        eof = true;
                    }
                    // The header sequence cycles 0 to 3 with the record index.
                    mSeq = (index % 4);
                    mNseq = mNseq % 10;

                    // Short records keep zeros after the payload; the length field in the header
                    // tells how many bytes count.
                    byte[] sdata = new byte[20]; // 1 hdr byte + up to 19 bytes of payload
                    sdata[0] = getFrameHdr(eof, mSeq, mSendleft);
                    System.arraycopy(data, pos, sdata, 1, mSendleft);

                    mNseq++;
                    return sdata;

                } else {
                    TLog.v(TAG, "TM - Canceled");
                    return null;
                }
            }
        };

        WriteProgressCallback wpcb = new WriteProgressCallback() {
            @Override
            public void onPacketSent(@NonNull final BluetoothDevice device, @Nullable final byte[] frame, final int progress) {
                // progress counts the packets sent. Percentage = bytes sent * 100 / total length,
                // where the last record may be short. Example: 1000 bytes after packet 10 gives 19%.
                mUpdater.emitProgressNotifications(device, (int) ((Math.min(progress * MAX_FILEREC_LEN, data.length) * 100.0f) / data.length));
            }
        };

        // An empty file writes nothing, and no completion is reported.
        if( data.length > 0) {
            WriteRequest req = writeCharacteristic(mRXBinCharacteristic, data)
                    .with(new DataSentCallback() {
                        @Override
                        public void onDataSent(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                            TLog.v(TAG, "TM: -- file sent --");
                        }
                    }).done(new WriteSuccessCallback() {
                @Override
                public void onRequestCompleted(@NonNull final BluetoothDevice device) {
                    // Runs once the whole split write has finished.
                    mUpdater.emitProgressNotifications(device, 100);
                    TLog.d(TAG, "TM: ------------ completed -----------");
                }

                @Override
                public void onUsbRequestCompleted(@NonNull final UsbDevice d) {
                }
            });
            // With long writes the raw file would go out without record headers or per-packet
            // progress.
            if (!mUseLongWrite) req.split(ds, wpcb);
            req.enqueue();
        }
    }

    /* Invokes WS to check if any update is available...
     * Returns: false, if no update available or couldnt determine.
     * Returns: true, if update is available or ongoing.
     * Throws: UnsupportedOperationException in USB mode,
     *         IllegalArgumentException if the API key isnt configured,
     *         IllegalStateException if there is no network or no BLE device.
     * */

    @RequiresPermission(allOf = {Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_NETWORK_STATE})
    public boolean isUpdateAvailable(Context ctx) {
        // The query runs on the calling thread and returns its answer directly. Only the upload it
        // starts runs on a separate thread.
        if( isModeUsb ) {
            throw new UnsupportedOperationException("TM: update over USB not supported");
        }

        // Check basic config .
        {
            String ak = Sdk.getInstance().getApiKey();
            if (TextUtils.isEmpty(ak)) {
                throw new IllegalArgumentException("TM: API Key is not configured!");
            }

            // check connectivity
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isNetAvailable = activeNetwork != null &&
                    activeNetwork.isConnected();
            if (!isNetAvailable) {
                throw new IllegalStateException("TM: No network connectivity!");
            }

            BluetoothDevice d = getBluetoothDevice();
            if( d == null ) {
                throw new IllegalStateException("TM: No BLE device available!");
            }
        }

        // An update in progress counts as available without asking the service.
        if( isUpdating() ) return true;

        // checks if there is a tracker-info cached and proceeds
        if( mLastEv == null ) return false;
        // Needs cached tracker info. Without it, a tracker-info request is sent and false
        // returned, so a later call after the SIF response can give a real answer.
        if( mTrackerInfo != null ) {
            TLog.d(TAG, "TM: Chk for update for device " + getBluetoothDevice().getAddress() + " ...");

            AtomicBoolean isAvailable = new AtomicBoolean();
            isAvailable.set(false);

            // Each check also uploads the last telemetry, on a thread that runs alongside the
            // firmware query.
            new Thread(new PushTelemetry(getBluetoothDevice().getAddress(), mLastEv.mGeoloc, mLastEv.mDateTime, mLastEv.mOdometer,
                    mTrackerInfo)).start();

            PtError err = new PtError();
            List<Firmware> lfw = null;

            // Devices whose name starts with "HOS" are queried through CHFirmwareMgt, and all
            // others by address through FirmwareMgt, as are devices whose name is not yet known.
            final String name = getBluetoothDevice().getName();
            if (name != null && name.startsWith("HOS")) {
                lfw = CHFirmwareMgt.get(mTrackerInfo, err);
            } else {
                lfw = FirmwareMgt.get(getBluetoothDevice().getAddress(), mTrackerInfo, err);
            }
            // A null list means the service call failed, with details in err, and gives false; an
            // empty list means no update.
            if (lfw != null) {
                if (!lfw.isEmpty()) {
                    isAvailable.set(true);
                }
            } else {
                TLog.w(TAG, "TM: WS Error:" + err.toString());
            }

            TLog.d(TAG, "TM: Chk for update done.");

            return isAvailable.get();

        } else {
            GetTrackerInfo gti = new GetTrackerInfo();
            sendRequest(gti, null, null);
            return false;
        }
    }

}
