/*
 * Holds shared string constants for broadcast actions, intent extras and one task tag, so senders
 * and receivers agree on the same keys. They cover login, server and order updates, network
 * toggling, and Bluetooth printer discovery, connection and status. Most values are "com.ralnora."
 * followed by the constant's name.
 */
package com.ralnora.actions;

public interface Actions {

	/**
	 * Fields of an interface are implicitly public, static and final, so implementing classes can
	 * use these names unqualified.
	 */
	public static final String ACTION_ORDER_STATUS_UPDATE = "com.ralnora.ACTION_ORDER_STATUS_UPDATE";

    public static final String ACTION_LOGIN_RESPONSE = "com.ralnora.ACTION_LOGIN_RESPONSE";

    public static final String ACTION_SERVER_UPDATE = "com.ralnora.ACTION_SERVER_UPDATE";

    public static final String ACTION_SEND_STATUS_UPDATES = "com.ralnora.ACTION_SEND_STATUS_UPDATES";

    public static final String EXTRA_LOGIN_SUCCESS = "com.ralnora.EXTRA_LOGIN_SUCCESS";

	public static final String EXTRA_LOGIN_CONNECTION_ERROR = "com.ralnora.EXTRA_LOGIN_CONNECTION_ERROR";
	
	/**
	 * The value is "com.ralnora.EXTRA_ID", not the constant name, so always refer to it through
	 * this constant.
	 */
	public static final String EXTRA_ORDER_ID = "com.ralnora.EXTRA_ID";
	
	public static final String EXTRA_SERVER_UPDATE_SUCCESS = "com.ralnora.EXTRA_SERVER_UPDATE_SUCCESS";


	// New Orders intent
	public static final String ACTION_NEW_ORDERS = "com.ralnora.ACTION_NEW_ORDERS";
	
	// Order updated intent
	public static final String ACTION_ORDER_UPDATED ="com.ralnora.ACTION_ORDER_UPDATED";
	/**
	 * The value ends in EXTRA_ORDERS, not EXTRA_ORDER_NUMBERS, so senders and receivers should
	 * refer to it through this constant.
	 */
	public static final String EXTRA_ORDER_NUMBERS = "com.ralnora.EXTRA_ORDERS";

    public static final String TOGGLE_NETWORK_STATE = "com.ralnora.TOGGLE_NETWORK_STATE";

    /*
	Bluetooth printer intents
	 */

    //An intent to turn on discovery
    public static final String ACTION_BLUETOOTH_START_DISCOVERY = "com.ralnora.ACTION_BLUETOOTH_START_DISCOVERY";

    //An intent to stop discovery
    public static final String ACTION_BLUETOOTH_CANCEL_DISCOVERY = "com.ralnora.ACTION_BLUETOOTH_CANCEL_DISCOVERY";

    //An intent to fire when the list of available devices has been updated
    public static final String ACTION_BLUETOOTH_SCAN = "com.ralnora.ACTION_BLUETOOTH_SCAN";

    public static final String ACTION_BLUETOOTH_PRINTER_STATUS_REQUEST = "com.ralnora.ACTION_BLUETOOTH_PRINTER_STATUS_REQUEST";

    public static final String ACTION_BLUETOOTH_DISCONNECTED = "com.ralnora.ACTION_BLUETOOTH_DISCONNECTED";

	//An intent to send the printer status
	public static final String ACTION_PRINTER_STATUS = "com.ralnora.ACTION_PRINTER_STATUS";
    public static final String ACTION_BLUETOOTH_CONNECTION_FAIL = "com.ralnora.ACTION_BLUETOOTH_CONNECTION_FAIL";
	

	public static final String EXTRA_FORCE_PRINT = "com.ralnora.EXTRA_FORCE_PRINT";

    public static final String EXTRA_PRINT_ORDER = "com.ralnora.EXTRA_PRINT_ORDER";
	
	public static final String EXTRA_PRINTER_STATUS_RESPONSE_TYPE = "com.ralnora.EXTRA_PRINTER_STATUS_RESPONSE_TYPE";
	
	public static final String EXTRA_PRINTER_STATUS_BUFFER = "com.ralnora.EXTRA_PRINTER_STATUS_BUFFER";
	
	public static final String EXTRA_PRINTER_STATUS_ORDER_ID = "com.ralnora.EXTRA_PRINTER_STATUS_ORDER_ID";

    public static final String EXTRA_PRINTER_STATUS_ERROR = "com.ralnora.EXTRA_PRINTER_STATUS_ERROR";


    /**
     * Unlike the other constants here, this value has no "com.ralnora." prefix and is just the
     * bare name.
     */
    public static final String TASK_BLUETOOTH_PRINTER_AUTO_CONNECT = "TASK_BLUETOOTH_PRINTER_AUTO_CONNECT";


    public static final String ACTION_BLUETOOTH_CLOSE_CONNECTION_DUE_ERROR = "com.ralnora.ACTION_BLUETOOTH_CLOSE_CONNECTION_DUE_ERROR";

    public static final String ACTION_POLL_PRINTER = "com.ralnora.ACTION_POLL_PRINTER";

}
