package com.ralnora.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The customer of an order, stored in its own row. Its address is stored in a row of its own too,
 * created with the customer and loaded with it.
 */
@DatabaseTable(tableName = "Customer")
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int id;

	@SerializedName("name")
	@DatabaseField
	private String name;

	@SerializedName("telephone")
	@DatabaseField
	private String telephone;

	@SerializedName("email")
	@DatabaseField
	private String email;

	@SerializedName("address")
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
	private Address address;

	public String getName() {
		return name;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getEmail() {
		return email;
	}

	public Address getAddress() {
		return address;
	}

	public boolean hasEmail() {
		return !TextUtils.isEmpty(email);
	}

	public boolean hasPhone() {
		return !TextUtils.isEmpty(telephone);
	}

	public boolean hasAddress() {
		return address != null;
	}
}
