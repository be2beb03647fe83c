/*
 * A table of status strings, each tied to an order. It has no accessors, so its fields are reached
 * only through ORMLite.
 */
package com.ralnora.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "NextAvailableStatuses")
public class NextAvailableStatuses implements Serializable {
    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String status;

    /**
     * foreignAutoRefresh makes ORMLite load the full Order whenever a row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Order order;
}
