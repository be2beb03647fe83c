/*
 * Checks and enables the Bluetooth adapter and starts or cancels discovery. startScan turns the
 * adapter on, runs the reflective socket step also used by BluetoothServiceP25 for one device
 * model against the saved printer address, and then starts discovery. It registers no receiver, so
 * found-device broadcasts go to receivers registered elsewhere.
 */
package com.ralnora.printer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnora.actions.Actions;
import com.ralnora.configuration.Configuration;

import java.lang.reflect.Field;
import java.util.UUID;

public class ScanDevice {

	private Context context;
	private BluetoothAdapter mBtAdapter = null;
	public BluetoothSocket socket;
	private final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
	public ScanDevice(Context context) {
		this.context = context;
		this.mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public void startScan() {
		openBluetoothDevice();
		String address = Configuration.getPrinterBtAddress(context);
		if (address != null && mBtAdapter != null) {
			BluetoothDevice btDev = mBtAdapter.getRemoteDevice(address);
			// For that model a throwaway socket gets a private field set by reflection and is
			// closed, then the thread sleeps 2 s; a failure broadcasts
			// ACTION_BLUETOOTH_CONNECTION_FAIL, but discovery still starts.
			if (Configuration.getDeviceName().equals("LENOVO - IdeaTab S6000-F")) {
				try {
					BluetoothSocket bs = btDev.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
					Field f = bs.getClass().getDeclaredField("mFdHandle");
	                f.setAccessible(true);
	                f.set(bs, 32768);
	                bs.close();
	                Thread.sleep(2000);
				} catch (Exception e) {
					Log.e("Bluetooth Service", "Reset Failed", e);
					Intent intentFail = new Intent(Actions.ACTION_BLUETOOTH_CONNECTION_FAIL);
					context.sendBroadcast(intentFail);
				}
			}
		}
		doDiscovery();
	}

	public void openBluetoothDevice() {
		// enable returns at once, so the adapter may still be turning on when startScan goes on to
		// discovery.
		if (mBtAdapter != null && !mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
		}
	}
	
	public boolean isBluetoothEnabled() {
		boolean enabled = false;
		if(mBtAdapter!=null){
			Log.d("Printer Dialog","adapter exist - "+mBtAdapter.isEnabled());
			enabled = mBtAdapter.isEnabled();
		}
		else{
			Log.d("Printer Dialog","adapter not exist - ");			
		}
		return enabled;
	}
	
	public void enableBluetooth(){
		if(mBtAdapter!=null){			
			if(!mBtAdapter.isEnabled()){
				mBtAdapter.enable();		
			}
		}
		else{			
			// With no adapter yet it is fetched again; on a device without Bluetooth it stays null
			// and nothing happens.
			mBtAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBtAdapter != null) {
				mBtAdapter.enable();
			}
		}		
	}

	public void closeDiscovery() {	
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();			
		}	
	}
	    
	/**
	 * Cancelling first makes a discovery already in progress start over from scratch. Without an
	 * adapter there is nothing to discover.
	 */
	public void doDiscovery() {
		if (mBtAdapter == null) {
			return;
		}
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}
}
