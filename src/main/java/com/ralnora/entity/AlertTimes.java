/*
 * An ORMLite-mapped row that Gson can also fill from JSON. It holds alert settings keyed by an
 * alert type and an order status: how many retries to make, plus the alert and retry intervals.
 */
package com.ralnora.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "AlertTimes")
public class AlertTimes implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is generated by the database on insert and has no accessor here.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @SerializedName("alertType")
    @DatabaseField
    private String alertType;

    @SerializedName("numberRetries")
    @DatabaseField
    private int numberRetries;

    @SerializedName("orderStatus")
    @DatabaseField
    private String orderStatus;

    /**
     * The JSON key and the field name keep the Millis suffix, but the getter and setter drop it.
     */
    @SerializedName("timeToAlertMillis")
    @DatabaseField
    private long timeToAlertMillis;

    @SerializedName("timeToRetryMillis")
    @DatabaseField
    private long timeToRetryMillis;

    /**
     * This returns the raw stored value unchanged, with no unit conversion.
     */
    public long getTimeToAlert() {
        return timeToAlertMillis;
    }

    public void setTimeToAlert(long timeToAlertMillis) {
        this.timeToAlertMillis = timeToAlertMillis;
    }

    /**
     * Like getTimeToAlert, this hands back timeToRetryMillis exactly as stored.
     */
    public long getTimeToRetry() {
        return timeToRetryMillis;
    }

    public void setTimeToRetry(long timeToRetryMillis) {
        this.timeToRetryMillis = timeToRetryMillis;
    }

    public int getNumberRetries() {
        return numberRetries;
    }

    public void setNumberRetries(int numberRetries) {
        this.numberRetries = numberRetries;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * The parameter is named status, but it is stored in orderStatus.
     */
    public void setOrderStatus(String status) {
        this.orderStatus = status;
    }
}
