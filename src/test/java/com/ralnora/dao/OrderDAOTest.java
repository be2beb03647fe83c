/*
 * Tests OrderDAO and OrderStatusUpdateDAO against the database Robolectric provides: orders are
 * built from server-style JSON by order(), written through the DAO and read back by orderId, and
 * broadcasts are checked through the application shadow. Every test ends by closing the shared
 * ORMLite helper, so the next test opens its own. The upgrade test edits the schema directly and
 * then closes the helper, which forces the next DAO call to reopen and upgrade the database.
 */
package com.ralnora.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;


import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralnora.entity.Customer;
import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;
import com.ralnora.entity.OrderStatusUpdate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderDAOTest {

	private final Application context = RuntimeEnvironment.getApplication();
	private final OrderDAO dao = new OrderDAO(context);

	/** An order as the server sends it, read through Order's own Gson names. */
	static Order order(long orderId, String status, String extra) {
		// The JSON is lenient Gson input with unquoted names and single quotes; extra is spliced
		// in after created, so it must be empty or begin with a comma.
		return new Gson().fromJson("{orderId:" + orderId + ",status:'" + status + "',created:'2099-01-01T00:00:00.000'" + extra
				+ ",customerDetails:{name:'Ann',telephone:'0113 496 0000',address:{addressLine1:'1 High St',town:'Leeds',postcode:'LS1 1AA'}}"
				+ ",lineItems:[{quantity:2,name:'Pizza',price:7.5,comments:'well done',options:[{name:'Size',value:'Large'},{name:'Crust',value:'Thin'}]}"
				+ ",{quantity:1,name:'Cola',price:1.2}]}", Order.class);
	}

	/**
	 * Closing the helper and clearing the one OpenHelperManager caches makes the next getHelper
	 * build a new helper.
	 */
	private void closeDatabase() {
		OpenHelperManager.getHelper(context, MyDatabaseHelper.class).close();
		OpenHelperManager.setHelper(null);
	}

	@After
	public void tearDown() {
		closeDatabase();
	}

	@Test
	public void newActionableOrderIsStoredWithCustomerItemsAndOptions() throws Exception {
		dao.add(order(7, "Ordered", ",nextAvailableStatuses:['Confirmed','CanceledByRestaurant']"));

		Order stored = dao.getByOrderId(7);
		// the screens read an order's parts after the query
		closeDatabase();
		// Customer, items and options are read after the database is closed, so the query must
		// already have loaded them.
		Customer customer = stored.getCustomer();
		assertEquals("Ann", customer.getName());
		assertEquals("1 High St, Leeds, LS1 1AA", customer.getAddress().getReadableAddress());
		assertFalse(customer.hasEmail());
		// The two line items give 2 pizzas plus 1 cola, so 3.
		assertEquals(3, stored.getQuantity());
		OrderItem pizza = stored.getItems().iterator().next();
		assertEquals("Pizza", pizza.getName());
		assertEquals("well done", pizza.getComments());
		// The pizza's two options are joined with a comma and space, in the order sent.
		assertEquals("Large, Thin", pizza.getOptionsString());
		assertEquals(Arrays.asList("Confirmed", "CanceledByRestaurant"), stored.getNextAvailableStatuses());

		// A Completed order is not stored: add returns null and no row exists for it.
		assertNull(dao.add(order(8, "Completed", "")));
		assertNull(dao.getByOrderId(8));
	}

	@Test
	public void storedOrderTakesNewStatusUnlessPendingAndAnnouncesLeavingOrdered() throws Exception {
		dao.add(order(7, "Ordered", ""));

		// A pending status does not overwrite the stored one, so the order stays Ordered.
		dao.add(order(7, "Confirm Pending", ""));
		assertEquals("Ordered", dao.getByOrderId(7).getStatus());
		dao.add(order(7, "Confirmed", ""));
		assertEquals("Confirmed", dao.getByOrderId(7).getStatus());
		dao.add(order(7, "Checked", ""));
		assertEquals("Checked", dao.getByOrderId(7).getStatus());

		List<Long> announced = new ArrayList<Long>();
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			if ("com.ralnora.ACTION_ORDER_UPDATED".equals(intent.getAction())) {
				announced.add(intent.getLongExtra("com.ralnora.EXTRA_ID", -1));
			}
		}
		// Across the four adds of order 7, exactly two update broadcasts are expected, both
		// carrying id 7.
		assertEquals(Arrays.asList(7L, 7L), announced);
		// Repeated adds with the same orderId update one row instead of adding rows.
		assertEquals(1, dao.getAll().size());
	}

	@Test
	public void orphanedOrdersAreStoredIdsMissingFromTheList() throws Exception {
		dao.addAll(Arrays.asList(order(1, "Ordered", ""), order(2, "Confirmed", ""), order(3, "Printed", "")));

		// Orders 1 and 3 are stored but absent from the list; 9 is listed but was never stored, so
		// it is not returned.
		assertEquals(Arrays.asList(3L, 1L), dao.getOrphanedOrders(Arrays.asList(2L, 9L)));
	}

	@Test
	public void statusUpdatesQueueOldestFirst() throws Exception {
		OrderStatusUpdateDAO updates = new OrderStatusUpdateDAO(context);
		updates.add(new OrderStatusUpdate(5, "Confirmed"));
		updates.add(new OrderStatusUpdate(3, "CanceledByRestaurant"));
		updates.add(new OrderStatusUpdate(4, "Completed"));

		List<OrderStatusUpdate> queue = updates.getAll();
		// The queue comes back in insertion order, so 5 is first even though its id is the
		// largest.
		assertEquals(5, queue.get(0).getOrderId());
		updates.delete(queue.get(0));
		queue = updates.getAll();
		assertEquals(2, queue.size());
		assertEquals(3, queue.get(0).getOrderId());
		assertEquals("CanceledByRestaurant", queue.get(0).getStatus());
	}

	@Test
	public void version4DatabaseIsUpgradedForOrderEtas() throws Exception {
		MyDatabaseHelper helper = OpenHelperManager.getHelper(context, MyDatabaseHelper.class);
		// Dropping the ETA columns and setting version 4 makes the file look like an older
		// database, and closing it means the next open must upgrade it.
		helper.getWritableDatabase().execSQL("ALTER TABLE Orders DROP COLUMN maxOrderEta");
		helper.getWritableDatabase().execSQL("ALTER TABLE Orders DROP COLUMN minOrderEta");
		helper.getWritableDatabase().setVersion(4);
		closeDatabase();

		dao.add(order(7, "Ordered", ",maxOrderEta:'2099-01-01T00:30:00.000',minOrderEta:'2099-01-01T00:20:00.000'"));

		// Created at 00:00 and max ETA at 00:30 gives 30 minutes, 1,800,000 ms.
		assertEquals(30 * 60 * 1000, dao.getByOrderId(7).getMillisFromCreatedToMaxEta());
		helper = OpenHelperManager.getHelper(context, MyDatabaseHelper.class);
		// The raw query confirms the upgrade restored minOrderEta and that the sent string is
		// stored unchanged.
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT minOrderEta FROM Orders WHERE orderId = ?", new String[] { "7" });
		cursor.moveToFirst();
		assertEquals("2099-01-01T00:20:00.000", cursor.getString(0));
		cursor.close();
	}
}
