package com.ralnora.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import com.ralnora.log.Logger;

/**
 * Bulk transfers over interface 0 of a single USB device.
 */
public class UsbConnection
{
	private UsbManager manager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbEndpoint endPointIn;
	private UsbEndpoint endPointOut;
	
	public UsbConnection(Context context, UsbDevice device)
	{
		manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		this.device = device;
	}

	/**
	 * Throws UsbConnectionException on a null device, a missing interface or bulk endpoint, or a
	 * failed open or claim. The endpoints are chosen before the device is opened.
	 */
	public void openConnection() throws UsbConnectionException
	{
		if (device == null)
		{
			Log.e(Logger.TAG, "Invalid USB device");
			throw new UsbConnectionException("Invalid USB device");
		}
		
		UsbInterface usbInterface = device.getInterface(0);
		
		if (usbInterface == null)
		{
			Log.e(Logger.TAG, "Failed to get usb interface for device");
			throw new UsbConnectionException("Failed to get usb interface for device");
		}
		
		setupEndpoints(usbInterface);

		connection = manager.openDevice(device);
		if (connection == null)
		{
			Log.e(Logger.TAG, "Failed to get usb connection for device");
			throw new UsbConnectionException("Failed to get usb connection for device");
		}
		
		// Passing true lets Android detach any kernel driver holding the interface.
		if (!connection.claimInterface(usbInterface, true))
		{
			Log.e(Logger.TAG, "Failed to claim usb interface for device");
			throw new UsbConnectionException("Failed to claim usb interface for device");
		}
	}
	
	/**
	 * Does nothing if no connection was opened.
	 */
	public void close()
	{
		if (connection != null)
		{
			connection.close();
		}
	}
	
	/**
	 * openConnection must have succeeded first. A null buffer sends nothing and returns true; only
	 * a negative bulkTransfer result gives false.
	 */
	public boolean sendData(byte[] buffer, int timeoutMilli)
	{
		boolean result = true;
		
		Log.v(Logger.TAG, "In USB sendData");
		
		if (buffer != null)
		{
			int sent = connection.bulkTransfer(endPointOut, buffer, buffer.length, timeoutMilli);
			
			Log.v(Logger.TAG, "Out USB sendData");
			
			if (sent < 0)
			{
				result = false;
			}
		}
		
		return result;		
	}
	
	public boolean receiveData(byte[] buffer, int bufferLength, int timeoutMilli)
	{
		Log.v(Logger.TAG, "In USB recieveData");
		
		// A single receive can hold at most 1024 bytes, so bufferLength must not exceed that.
		byte[] inputBuffer = new byte[1024];
		int bytesRead = 0;
		int bytesToRead = bufferLength;
		// Each poll and each pause lasts a tenth of the timeout, for example 1000 ms gives 100 ms
		// steps and about 10 rounds; a timeout under 10 ms gives 1 ms steps.
		int sleep = Math.max(1, timeoutMilli / 10);
		int totalSleep = 0;
		boolean looping = true;
		
		// Poll the input endpoint until enough bytes arrive or the timeout elapses
		while (looping)
		{
			Log.v(Logger.TAG, "USB receive bytes to read " + bytesToRead);
			
			// Each chunk is read in after the bytes already received
			int read = connection.bulkTransfer(endPointIn, inputBuffer, bytesRead, bytesToRead, sleep);
			
			if (read > 0)
			{
				bytesRead += read;
				bytesToRead -= read;								
			}
			
			looping = bytesToRead > 0 &&  totalSleep < timeoutMilli;
			
			if (looping)
			{
				try
				{
					Thread.sleep(sleep);
					totalSleep += sleep;
				}
				catch (InterruptedException e)
				{
					// When interrupted, the method stops polling and judges the bytes read so far.
					break;
				}
			}
		}
		
		Log.v(Logger.TAG, "In USB recieveData bytesRead " + bytesRead + " buffer length " + bufferLength);
		
		// The caller's buffer is only written once the full length has arrived; otherwise it is
		// left untouched.
		if (bytesRead >= bufferLength)
		{
			System.arraycopy(inputBuffer, 0, buffer, 0, bufferLength);
		}
		
		return (bytesRead >= bufferLength);
	}
	
	/**
	 * The last bulk IN endpoint and the last bulk non-IN endpoint win. If either is missing, this
	 * throws UsbConnectionException.
	 */
	private void setupEndpoints(UsbInterface usbInterface) throws UsbConnectionException
	{
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			if (usbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
					endPointIn = usbInterface.getEndpoint(i);
				} else {
					endPointOut = usbInterface.getEndpoint(i);
				}
			}
		}
		
		if (endPointIn == null || endPointOut == null)
		{
			Log.e(Logger.TAG, "Failed to find USB endpoints");
			throw new UsbConnectionException("Failed to find USB endpoints");
		}
	}
	
	public static class UsbConnectionException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public UsbConnectionException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}
		
		public UsbConnectionException(String detailMessage)
		{
			super(detailMessage);
		}
		
		public UsbConnectionException(Throwable throwable)
		{
			super(throwable);
		}
	}
}
