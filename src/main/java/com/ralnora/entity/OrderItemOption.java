package com.ralnora.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A chosen option of an order item, e.g. name "Size" with value "Large".
 */
@DatabaseTable(tableName = "OrderItemOption")
public class OrderItemOption implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int id;

	@SerializedName("name")
	@DatabaseField
	private String name;

	@SerializedName("value")
	@DatabaseField
	private String value;

	@SerializedName("comments")
	@DatabaseField
	private String comments;

	@DatabaseField(foreign = true)
	private transient OrderItem orderItem;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getComments() {
		return comments;
	}

	public void setOrderItem(OrderItem orderItem) {
		this.orderItem = orderItem;
	}
}
