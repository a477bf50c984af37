/*
 * Connects to a USB serial device and keeps the serial connection state beside the Nordic BLE
 * manager it extends. usbConnect finds the device by id, picks a driver and opens the port, then
 * hands the port to a SerialSocket that reads on its own thread. Incoming bytes come back through
 * onSerialData, which subclasses implement, and reader errors come back through onSerialIoError. A
 * successful connect sets isSerialConnected and mSMCallbacks, and usbDisconnect clears them;
 * onSerialIoError also calls usbDisconnect.
 */
package com.pt.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.pt.TLog;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LogContract;

public abstract class BleuManager extends BleManager implements SerialIOCallbacks
{
    public static final String         TAG = "PT";
	/**
	 * GRANT_USB is the action of the broadcast that carries the permission answer; SerialSocket
	 * listens for DISCONNECT while a port is open.
	 */
	public static final String INTENT_ACTION_GRANT_USB = "com.pt.android.intent.GRANT_USB";
	public static final String INTENT_ACTION_DISCONNECT = "com.pt.android.intent.DISCONNECT";
	
	private ILogSession mLogSession;

    protected SerialSocket     mSerialSocket            = null;
    protected boolean          isSerialConnected        = false;
	protected boolean          isModeUsb                = false;
    SerialManagerCallbacks     mSMCallbacks             = null;

    public BleuManager(@NonNull Context context) {
        super(context);
    }

    @SuppressWarnings("WeakerAccess")
    public void setLogger(@Nullable ILogSession session) {
        mLogSession = session;
    }

    @SuppressWarnings("WeakerAccess")
    public void log(int priority, @NonNull String message) {
        // Each message goes both to the Nordic log session given to setLogger and to logcat under
        // the tag "TrackerManager", at the same priority.
        no.nordicsemi.android.log.Logger.log(mLogSession, LogContract.Log.Level.fromPriority(priority), message);
        Log.println(priority, "TrackerManager", message);
    }

	/**
	 * Connects to given USB device.
	 */
	public void usbConnect(@NonNull Context context, Integer device, int port, SerialManagerCallbacks serialManagerCallbacks)
	{
		UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		UsbDevice usbDevice = null;
		// Looks up the device by its system-assigned id among the attached devices; no match ends
		// the call with only a log entry, and no callback is invoked.
		for (UsbDevice candidateDevice : usbManager.getDeviceList().values())
		{
			if (candidateDevice.getDeviceId() == device) {usbDevice = candidateDevice;}
		}
		if(usbDevice == null)
		{
			Log.e(TAG, "connection failed: device not found");
			return;
		}
		UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
		if(driver == null)
		{
			// The library's default prober is tried first, and CustomProber only when the default
			// recognises no driver.
			driver = CustomProber.getCustomProber().probeDevice(usbDevice);
		}
		if(driver == null)
		{
			Log.e(TAG, "connection failed: no driver for device");
			return;
		}
		// port is a zero-based index, so a driver with one port accepts only port 0.
		if(driver.getPorts().size() <= port)
		{
			Log.e(TAG, "connection failed: not enough ports at device");
			return;
		}
		UsbSerialPort usbSerialPort = driver.getPorts().get(port);
		UsbDeviceConnection usbConnection = usbManager.openDevice(driver.getDevice());
		// When the device cannot be opened for lack of permission, this only asks for it and
		// returns. The answer comes as a GRANT_USB broadcast to this app, and no connection is made
		// here. The system fills in the intent, so it is mutable, and explicit as Android 14 requires.
		if(usbConnection == null && !usbManager.hasPermission(driver.getDevice()))
		{
			usbManager.requestPermission(driver.getDevice(), PendingIntent.getBroadcast(context, 0, new Intent(BleuManager.INTENT_ACTION_GRANT_USB).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE));
			return;
		}
		if(usbConnection != null)
		{
			try {
				mSerialSocket = new SerialSocket(usbDevice);
				// SerialSocket.connect registers a disconnect receiver and opens the port. If it
				// throws, the catch below calls disconnect to undo that and reports the error
				// instead of onSerialConnected.
				mSerialSocket.connect(context, this, usbConnection, usbSerialPort, 115200);
				// usb connect is not asynchronous. connect-success and connect-error are returned immediately from socket.connect
                this.isModeUsb = true;
                this.isSerialConnected = true;
                this.mSMCallbacks = serialManagerCallbacks;
				TLog.d(TAG, "Serial USB connected. Serial IO manager running ...");
				serialManagerCallbacks.onSerialConnected(usbDevice);
			} catch (Exception e) {
				mSerialSocket.disconnect();
				serialManagerCallbacks.onSerialConnectError(e);
			}
		}
		else
		{
			if(!usbManager.hasPermission(driver.getDevice()))
				Log.e(TAG, "connection failed: permission denied");
			else
				Log.e(TAG, "connection failed: open failed");
		}
	}

	/**
	 * Disconnects an open serial USB connection.
	 */
	public void usbDisconnect(@NonNull Context context)
	{
		if(this.mSerialSocket != null)
        {
			mSerialSocket.disconnect();
            // mSerialSocket and isModeUsb are left as they are, so getUsbDevice keeps returning
            // the last device after a disconnect.
            this.isSerialConnected = false;
            this.mSMCallbacks = null;
			TLog.d(TAG, "Serial USB disconnected.");
		}
	}

    public UsbDevice getUsbDevice() {
	    return mSerialSocket != null ? mSerialSocket.getDevice() : null;
    }

	public boolean isSerialConnected() {
		return isSerialConnected;
	}

    /* Serial callbacks - Should be overriden */
	@Override
	public abstract void onSerialData(byte[] data);

    @Override
    public void onSerialIoError(Exception e)
    {
        // Runs on the SerialSocket reader thread or from its disconnect receiver; the caller is
        // told of the error before the socket is torn down.
        this.isSerialConnected = false;
        // mSMCallbacks is still null when the reader fails before usbConnect has set it.
        if (mSMCallbacks != null) mSMCallbacks.onSerialConnectError(e);
        usbDisconnect(this.getContext());
    }
}
