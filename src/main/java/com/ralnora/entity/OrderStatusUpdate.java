package com.ralnora.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A status change waiting to be sent to the server. The queue is read in id order, oldest first.
 */
@DatabaseTable(tableName = "OrderStatusUpdate")
public class OrderStatusUpdate implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true, columnName = "id")
	private int id;

	@DatabaseField
	private long orderId;

	@DatabaseField
	private String status;

	// For ORMLite
	OrderStatusUpdate() {
	}

	public OrderStatusUpdate(long orderId, String status) {
		this.orderId = orderId;
		this.status = status;
	}

	public long getOrderId() {
		return orderId;
	}

	public String getStatus() {
		return status;
	}
}
