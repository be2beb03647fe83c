/*
 * Declares only public string constants and no methods, so any class can read them as Logger.TAG
 * and the like, and implementing classes inherit them unqualified.
 */
package com.ralnora.log;

public interface Logger
{
    public final static String TAG = "RalnoRa";
    public final static String ERROR = "ERROR";
    public final static String NEWORDERS = "NewOrders";
    public final static String NEWORDERSUpdate = "NewOrdersUpdate";
    public final static String AUTOCONNECT = "Bluetooth auto-connect";
    public final static String BLUETOOTH = "BluetoothLog";
    public final static String ANIMATION = "animation";
    public final static String ORDERSNAVIGATION = "ordersNavigation";
}
