/*
 * A concrete list type whose elements are Order entities, for responses carrying several orders.
 */
package com.ralnora.remote.response;

import com.ralnora.entity.Order;

import java.util.ArrayList;

public class OrdersResponse extends ArrayList<Order> {

	private static final long serialVersionUID = 8299187582762326650L;

}
