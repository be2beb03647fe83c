/*
 * Builds fixed sample data. There are four orders numbered "1" to "4", all of collection type
 * Delivery, each stamped with the current time and given a status. There are also six order items,
 * each with a name showing a total and a notes comment. Each call builds new objects and a new
 * list, so changes to one call's results do not reach another's.
 */
package com.ralnora;

import com.ralnora.entity.Order;
import com.ralnora.entity.OrderItem;

import java.util.ArrayList;
import java.util.Date;

public class TestOrderData {

    public static ArrayList<Order> getTestOrderList() {
        Order testOrder1 = new Order();
        // Each order gets its own new Date, so the four timestamps can differ by a few
        // milliseconds.
        testOrder1.setCreated(new Date());
        testOrder1.setEasyOrderNum("1");
        // The statuses across the four orders are Confirm, Ready to Collect twice, and Checked, so
        // the list shows more than one state.
        testOrder1.setStatus("Confirm");
        testOrder1.setCollectionType("Delivery");

        Order testOrder2 = new Order();
        testOrder2.setCreated(new Date());
        testOrder2.setEasyOrderNum("2");
        testOrder2.setStatus("Ready to Collect");
        testOrder2.setCollectionType("Delivery");

        Order testOrder3 = new Order();
        testOrder3.setCreated(new Date());
        testOrder3.setEasyOrderNum("3");
        testOrder3.setStatus("Ready to Collect");
        testOrder3.setCollectionType("Delivery");

        Order testOrder4 = new Order();
        testOrder4.setCreated(new Date());
        testOrder4.setEasyOrderNum("4");
        testOrder4.setStatus("Checked");
        testOrder4.setCollectionType("Delivery");


        // The list order follows the easy order numbers, with order "1" first.
        ArrayList<Order> orderList = new ArrayList<Order>();
        orderList.add(testOrder1);
        orderList.add(testOrder2);
        orderList.add(testOrder3);
        orderList.add(testOrder4);

        return orderList;
    }


    public static ArrayList<OrderItem> getTestOrderDetails(){
        OrderItem testItem1 = new OrderItem();
        testItem1.setName("Order Items - total \u00a325.99");
        testItem1.setComments("Notes: ring doorbell when arriving");

        OrderItem testItem2 = new OrderItem();
        testItem2.setName("Order Items - total \u00a315.99");
        testItem2.setComments("Notes: extra blue cheese");

        OrderItem testItem3 = new OrderItem();
        testItem3.setName("Order Items - total \u00a37.99");
        testItem3.setComments("Notes: ring doorbell when arriving");

        OrderItem testItem4 = new OrderItem();
        testItem4.setName("Order Items - total \u00a322.50");
        testItem4.setComments("Notes: ring doorbell when arriving");

        // Items 4 to 6 have identical contents but are separate objects.
        OrderItem testItem5 = new OrderItem();
        testItem5.setName("Order Items - total \u00a322.50");
        testItem5.setComments("Notes: ring doorbell when arriving");

        OrderItem testItem6 = new OrderItem();
        testItem6.setName("Order Items - total \u00a322.50");
        testItem6.setComments("Notes: ring doorbell when arriving");

        // Items come back in creation order, with testItem1 first.
        ArrayList<OrderItem> orderDetailValues = new ArrayList<OrderItem>();
        orderDetailValues.add(testItem1);
        orderDetailValues.add(testItem2);
        orderDetailValues.add(testItem3);
        orderDetailValues.add(testItem4);
        orderDetailValues.add(testItem5);
        orderDetailValues.add(testItem6);

        return orderDetailValues;
    }
}
