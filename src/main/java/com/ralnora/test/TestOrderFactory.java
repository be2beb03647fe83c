package com.ralnora.test;

import com.google.gson.Gson;
import com.ralnora.entity.Order;
import com.ralnora.remote.response.OrdersResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Generated orders for the app's test mode (MainActivity.test): each poll answer is replaced by
 * these. They are read from JSON the way the server's answer is, so they are stored and shown as
 * real orders.
 */
public class TestOrderFactory {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	private static final long ETA_MILLIS = 45 * 60 * 1000;
	private static final long TEST_ORDER_ID_BASE = 900000;

	private static final String ORDER_JSON = "{\"orderId\":%1$d,\"easyOrderNum\":\"T%2$d\",\"created\":\"%3$s\","
			+ "\"maxOrderEta\":\"%4$s\",\"minOrderEta\":\"%3$s\",\"storeId\":\"test-store\",\"currencyDisplay\":\"GBP\","
			+ "\"totalValue\":%5$d.50,\"status\":\"%6$s\",\"nextStatusToComplete\":\"%7$s\",\"paymentType\":\"Card\","
			+ "\"collectionType\":\"%8$s\",\"comment\":\"Test order %2$d\","
			+ "\"nextAvailableStatuses\":[\"%7$s\",\"%9$s\"],"
			+ "\"customerDetails\":{\"name\":\"Test Customer %2$d\",\"telephone\":\"01632 960 %2$03d\","
			+ "\"email\":\"customer%2$d@example.com\",\"address\":{\"addressLine1\":\"%2$d Test Street\","
			+ "\"town\":\"Testtown\",\"postcode\":\"TE1 %2$dST\"}},"
			+ "\"lineItems\":[{\"quantity\":1,\"name\":\"Margherita\",\"price\":%5$d.00,\"comments\":\"Extra basil\","
			+ "\"options\":[{\"name\":\"Size\",\"value\":\"Large\"}]},"
			+ "{\"quantity\":2,\"name\":\"Garlic bread\",\"price\":0.25}]}";

	/**
	 * @return n new orders in status Ordered, alternately for delivery and collection
	 */
	public static OrdersResponse createOrders(int n) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.UK);
		Date now = new Date();
		String created = format.format(now);
		String eta = format.format(new Date(now.getTime() + ETA_MILLIS));
		Gson gson = new Gson();

		OrdersResponse orders = new OrdersResponse();
		for (int i = 1; i <= n; i++) {
			String json = String.format(Locale.UK, ORDER_JSON, TEST_ORDER_ID_BASE + i, i, created, eta, 10 + i,
					Order.OrderStatus.ORDERED, Order.OrderStatus.CONFIRMED, i % 2 == 0 ? "Collection" : "Delivery",
					Order.OrderStatus.CANCELLED);
			orders.add(gson.fromJson(json, Order.class));
		}
		return orders;
	}
}
