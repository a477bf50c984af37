/*
 * Runs a firmware or file update for one tracker as a state machine on its own looper thread:
 * every step posts an event to mHandler, and the handler checks the event against mState before
 * calling the next step. The normal path is EV_START, a device-status step, fetching the firmware
 * list from a web service, then for each entry a download, a FileTransferStart request through
 * TrackerManager, and an EV_FILE_PUSHED that moves on to the next entry. The list, its cursor, the
 * current file bytes and the state are shared by these steps and are reset together by failed(),
 * complete() or notRequired(), which all return to ST_IDLE so a new run can begin. Results reach
 * the app only through the TrackerManager callback.
 */
package com.pt.sdk;

import android.bluetooth.BluetoothDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;

import com.pt.TLog;
import com.pt.sdk.request.FileTransferStart;
import com.pt.ws.AwsClient;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.FtpClient;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import java.util.ArrayList;
import java.util.List;

public class TrackerUpdater extends HandlerThread {

    public final static String TAG = "PT";
    private static final long RFE_WAIT_TO = 15000;
    public static final int NOTI_ID = 0x1;

    protected Handler mHandler = null;

    /**
     * Reset to 0 by both init methods.
     */
    public int mProgress = 0;
    public static final int EV_START = 0;
    public static final int EV_DS_RCVD = 1;
    public static final int EV_FW_RCVD = 2;
    public static final int EV_FILE_RCVD = 3;
    public static final int EV_FILE_PUSH = 4;
    public static final int EV_FILE_PUSHED = 5;
    public static final int EV_CANCEL = 6;
    public static final int EV_EOU = 7;

    public static final int EV_TIMEOUT = 10;
    public static final int EV_UPGRADE_NOT_REQUIRED = 11;
    public static final int EV_ERROR = 12;

    public static final int ST_IDLE = 100;
    public static final int ST_DS_RX = 101;
    public static final int ST_FW_RX = 102;
    public static final int ST_FILE_RX = 103;
    public static final int ST_FILE_PUSH = 104;

    /**
     * Starts at ST_IDLE, and every ending path puts it back there; EV_START is accepted only in
     * ST_IDLE.
     */
    protected int mState = ST_IDLE;
    /**
     * Entries to deliver in order; mFilePos indexes the current one, and mFileContent holds the
     * bytes of that entry only.
     */
    ArrayList<Firmware> mFileList = new ArrayList<Firmware>();
    int mFilePos = 0;
    protected byte[] mFileContent = null;
    /**
     * Set by cancel() so that complete() and notRequired() still reset the state but skip their
     * success callbacks.
     */
    boolean mIsCanceled = false;
    boolean mIsAborted = false;
    BaseResponse mLastStatus = null;

    final TrackerManager mTm;

    TrackerUpdater(TrackerManager tm) {
        // The thread is started before the Handler is built, because getLooper() waits until the
        // looper of a started thread exists; all handler work, including the blocking network
        // calls in getFirmware() and download(), then runs on this thread.
        super("UpgradeHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
        start();
        TLog.i(TAG, "UHT: Starting ...");

        mTm = tm;
        mProgress = 0;

        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                TLog.v(TAG, "ST:" + mState + ",EV:" + msg.what);
                switch (msg.what) {
                    case EV_START: {
                        if (mState == ST_IDLE) {
                            getDeviceStatus();
                        } else {
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    case EV_DS_RCVD: {
                        if (mState == ST_DS_RX) {
                            getFirmware();
                        } else {
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    case EV_FW_RCVD: {
                        if (mState == ST_FW_RX) {
                            // The state moves on before the download so that download() posting
                            // EV_FILE_RCVD finds ST_FILE_RX; an empty list leaves the machine
                            // waiting in ST_FILE_RX.
                            mState = ST_FILE_RX;
                            if (mFilePos < mFileList.size()) {
                                final Firmware fw = mFileList.get(mFilePos);
                                download(fw);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    case EV_FILE_RCVD: {
                        if (mState == ST_FILE_RX) {
                            mState = ST_FILE_PUSH;
                            final Firmware fw = mFileList.get(mFilePos);
                            push(fw, mFileContent);
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    case EV_FILE_PUSH: {
                        // Handled in any state; it hands the current buffer to the manager without
                        // changing mState.
                        tm.pushContent(mFileContent);
                        break;
                    }

                    case EV_FILE_PUSHED: {
                        if (mState == ST_FILE_PUSH) {
                            // After an acknowledged push the cursor advances; for more entries the
                            // state returns to ST_FILE_RX and EV_FILE_PUSHED is posted again, so
                            // the ST_FILE_RX branch below downloads the next entry. With three
                            // entries, positions 0 and 1 loop this way and position 3 ends the
                            // list with EV_EOU.
                            mFilePos++;
                            if (mFilePos < mFileList.size()) {
                                mState = ST_FILE_RX;
                                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                            } else {
                                mHandler.sendEmptyMessage(EV_EOU);
                            }
                        } else if (mState == ST_FILE_RX) {
                            if (mFilePos < mFileList.size()) {
                                final Firmware fw = mFileList.get(mFilePos);
                                download(fw);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    case EV_CANCEL: {
                        TLog.i(TAG, "UHT: Cancel, State:" + mState);
                        // Handled in every state; complete() resets everything, and mIsCanceled
                        // keeps it from reporting success.
                        complete();
                        break;
                    }

                    case EV_EOU: {
                        if (mState == ST_FILE_PUSH) {
                            TLog.i(TAG, "UHT: EOU");
                            complete();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    case EV_TIMEOUT: {
                        if (mState == ST_FILE_PUSH) {
                            // A timeout in any other state is dropped, so it only ends a run that
                            // is waiting for the device to accept a pushed file.
                            failed(8, "No file ack from device");
                        }
                        break;
                    }

                    case EV_UPGRADE_NOT_REQUIRED: {
                        if (mState == ST_FW_RX) {
                            notRequired();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8,
                                    "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    }

                    default:
                        TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                        break;
                }
            }// End of: handleMessage(Message msg)
        }; // End of: Handler
    }

    /**
     * Moves to ST_DS_RX and at once posts EV_DS_RCVD, so the firmware lookup follows directly.
     */
    void getDeviceStatus() {
        TLog.i(TAG, "UHT: Get Device Status ");
        mState = ST_DS_RX;
        mHandler.sendEmptyMessage(EV_DS_RCVD);
    }

    /**
     * Picks the lookup service from the Bluetooth name and turns its answer into an event: null
     * means a service error and fails with code 6, an empty list means nothing to install, and
     * otherwise the entries are appended to mFileList before EV_FW_RCVD is posted.
     */
    void getFirmware() {
        TLog.i(TAG, "UHT: Get Firmware ");
        mState = ST_FW_RX;
        final TrackerInfo ti = mTm.mTrackerInfo;
        TLog.i(TAG, "Main Version Info:" + ti.mvi.text + "," + ti.mvi.level);
        TLog.i(TAG, "BLE Version Info:" + ti.bvi.text + "," + ti.bvi.level);
        PtError err = new PtError();
        List<Firmware> lfw = null;

        // The name is null while the device's name is not yet known.
        final String name = mTm.getBluetoothDevice().getName();
        // A name beginning with "HOS" uses CHFirmwareMgt with the tracker info alone; every other
        // device, including one with no name yet, goes to FirmwareMgt keyed by its address.
        if (name != null && name.startsWith("HOS")) {
            lfw = CHFirmwareMgt.get(ti, err);
        } else {
            lfw = FirmwareMgt.get(mTm.getBluetoothDevice().getAddress(), ti, err);
        }

        if (lfw == null) {
            failed(6, err.toString());
            TLog.w(TAG, "PT WS Error: " + err.toString());
            return;
        }

        if (lfw.isEmpty()) {
            mHandler.sendEmptyMessage(EV_UPGRADE_NOT_REQUIRED);
            return;
        }

        for (Firmware fw : lfw) {
            TLog.d(TAG, "Model:" + fw.model + "," + fw.versionLabel + "," + fw.versionLevel + "," + fw.url);
            mFileList.add(fw);
        }

        mHandler.sendEmptyMessage(EV_FW_RCVD);
    }

    void download(Firmware fw) {
        TLog.i(TAG, "UHT: download: " + fw.url);
        String fn;
        PtError err = new PtError();
        if (fw.url.startsWith("ftp")) {
            final Uri uri = Uri.parse(fw.url);
            fn = uri.getLastPathSegment();
            FtpClient fc = new FtpClient();
            mFileContent = fc.getFile(fw.url, err);
        } else {
            final Uri uri = Uri.parse("http://" + fw.url);
            if (!uri.isAbsolute()) {
                failed(6, "Firmware downloaded failed:malformed url");
                return;
            }
            fn = uri.getLastPathSegment();
            AwsClient aws = new AwsClient();
            mFileContent = aws.getFile(fw.url, err);
        }

        // A null or zero-length result counts as a failure, and err holds the client's reason.
        if (mFileContent == null || mFileContent.length <= 0) {
            failed(6, "Downloaded failed:" + err.toString());
        } else {
            // EV_FILE_RCVD is posted only while the thread is alive, so no step is queued on a
            // quit looper.
            if (isAlive()) {
                emitStartedNotifications(fn);
                mHandler.sendEmptyMessage(EV_FILE_RCVD);
            }
        }
    }

    /**
     * Packs a frame header into one byte: bit 7 marks the end of file, seq is shifted to bit 5 and
     * len fills the low bits. For eof true, seq 1 and len 3 the result is 0x80 | 0x20 | 0x03 =
     * 0xA3; a seq above 3 or a len above 31 overlaps the neighbouring fields.
     */
    byte getFrameHdr(boolean eof, int seq, int len) {
        return (byte) ((eof ? 0x80 : 0x00) | (seq << 5) | len);
    }

    public byte[] pull(int fileId) {

        return null;
    }

    /**
     * Announces the file to the tracker with a FileTransferStart carrying the type as a decimal
     * string, the file name and the byte count; the bytes themselves go later through
     * EV_FILE_PUSH, and the run waits in ST_FILE_PUSH for EV_FILE_PUSHED or EV_TIMEOUT.
     */
    public void push(Firmware fw, byte[] data) {

        TLog.i(TAG, "UHT: push: " + fw.url + " of size: " + data.length);
        TLog.d(TAG, "UHT: push: Thread:" + Thread.currentThread().getName());
        final Uri uri = Uri.parse("http://" + fw.url);
        final String fn = uri.getLastPathSegment();

        final int length = data.length;
        final FileTransferStart fts = new FileTransferStart(Long.toString(fw.type), fn, length);

        mTm.sendRequest(fts, null, null);
    }

    int mSendleft = 0;
    int mIndex = 0;
    int mSeq = 0;
    int mNseq = 0;

    /**
     * Starts a lookup-driven update from ST_IDLE; the transfer counters are reset here together
     * with the flags.
     */
    public void init() {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;

        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;

        mHandler.sendEmptyMessage(EV_START);

        TLog.v(TAG, "Upgrade initiated ...");
    }

    /**
     * Delivers bytes the caller already holds, skipping lookup and download: one entry is appended
     * with the name as its path, the state is set to ST_FILE_RX and EV_FILE_RCVD starts the push
     * at position 0.
     */
    public void init(String fileName, Long filetype, byte[] content) {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mFilePos = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        mFileContent = content;

        Firmware fw = new Firmware();
        fw.type = filetype;
        fw.url = "/" + fileName;
        mFileList.add(fw);

        mState = ST_FILE_RX;

        mHandler.sendEmptyMessage(EV_FILE_RCVD);
    }


    // Cancel during download/push
    public void cancel() {
        mIsCanceled = true;

        // The flag is set even when the thread has ended, but the event is posted only while it is
        // alive.
        if (isAlive()) {
            mHandler.sendEmptyMessage(EV_CANCEL);
        }

        TLog.d(TAG, "UHT: canceled.");
    }

    /**
     * Reports the error first, then clears the list, cursor and buffer and returns to ST_IDLE so
     * EV_START is accepted again.
     */
    void failed(Integer code, String cause) {
        emitErrorNotification(code, cause);

        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;

        TLog.w(TAG, "UHT: Failed, Error:" + code + ", cause:" + cause);
    }

    void complete() {
        if (!mIsCanceled) {
            emitCompletedNotifications();
        }

        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;

        TLog.i(TAG, "UHT: completed.");
    }

    /**
     * Used when the lookup returns an empty list; it ends the run like complete() but reports that
     * the firmware is current.
     */
    void notRequired() {
        if (!mIsCanceled) {
            emitNotRequiredNotifications();
        }

        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;

        TLog.i(TAG, "UHT: Update not required.");
    }

    /**
     * Uses the manager's current device address, and fn may be null when the URL has no path.
     */
    private void emitStartedNotifications(String fn) {
        String addr = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateStarted(addr, fn);
    }

    /**
     * Downloads and updates are completed.
     */
    private void emitCompletedNotifications() {
        String addr = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateCompleted(addr);
    }

    private void emitNotRequiredNotifications() {
        String addr = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFwUptodate(addr);
    }

    /**
     * Update download progress notification.
     */
    protected void emitProgressNotifications(@NonNull final BluetoothDevice device, final Integer pv) {
        // Unlike the other emitters, the address comes from the device passed in rather than the
        // manager's own device.
        String addr = device.getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateProgress(addr, pv);
    }

    /**
     * Emit error notification.
     *
     * @param code  error code
     * @param cause the error cause
     */
    private void emitErrorNotification(Integer code, String cause) {
        String addr = mTm.getBluetoothDevice().getAddress();
        mTm.getTrackerManagerCallback().onFileUpdateFailed(addr, new TSError(code, cause));
    }

}
