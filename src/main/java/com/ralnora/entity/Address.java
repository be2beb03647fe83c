package com.ralnora.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A customer's delivery address.
 */
@DatabaseTable(tableName = "Address")
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int id;

	@SerializedName("addressLine1")
	@DatabaseField
	private String addressLine1;

	@SerializedName("addressLine2")
	@DatabaseField
	private String addressLine2;

	@SerializedName("town")
	@DatabaseField
	private String town;

	@SerializedName("postcode")
	@DatabaseField
	private String postcode;

	/**
	 * The parts that are present, joined with ", " on one line.
	 */
	public String getReadableAddress() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { addressLine1, addressLine2, town, postcode }) {
			if (!TextUtils.isEmpty(part)) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
