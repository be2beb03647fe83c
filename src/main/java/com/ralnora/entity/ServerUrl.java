package com.ralnora.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A server address the settings can pick, labelled with its type.
 */
@DatabaseTable(tableName = "ServerUrl")
public class ServerUrl implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int id;

	@SerializedName("type")
	@DatabaseField
	private String type;

	@SerializedName("url")
	@DatabaseField
	private String url;

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
