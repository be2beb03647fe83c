package com.ralnora.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

/**
 * One line of an order. Its options are loaded eagerly with it.
 */
@DatabaseTable(tableName = "OrderItem")
public class OrderItem implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int id;

	@SerializedName("quantity")
	@DatabaseField
	private int quantity;

	@SerializedName("name")
	@DatabaseField
	private String name;

	@SerializedName("price")
	@DatabaseField
	private double price;

	@SerializedName("comments")
	@DatabaseField
	private String comments;

	@SerializedName("options")
	@ForeignCollectionField(eager = true)
	private Collection<OrderItemOption> options;

	@DatabaseField(foreign = true)
	private transient Order order;

	public int getQuantity() {
		return quantity;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Collection<OrderItemOption> getOptions() {
		return options;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	/**
	 * The option values joined with ", " for the items table, or null when there are none.
	 */
	public String getOptionsString() {
		if (options == null || options.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (OrderItemOption option : options) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(option.getValue());
		}
		return sb.toString();
	}
}
