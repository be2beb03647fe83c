package com.ralnora.remote.request;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.common.remote.request.BaseRequest;
import com.ralnora.entity.Order;
import com.ralnora.remote.response.OrdersResponse;

import java.util.List;

/**
 * Lists the store's orders in the given statuses: GET restaurants/{restaurantId}/orders with one
 * status parameter per status (the server's description of it).
 */
public class OrdersRequest extends BaseRequest {

    private String restaurantId;
    private String apiKey;
    private List<Order.OrderStatus> statuses;

    public OrdersRequest(Context context, String host, String restaurantId, String apiKey,
                         List<Order.OrderStatus> statuses) {
        super(host);
        this.restaurantId = restaurantId;
        this.apiKey = apiKey;
        this.statuses = statuses;
    }

    @Override
    public String getPath() {
        return "restaurants/" + Uri.encode(restaurantId) + "/orders";
    }

    @Override
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        addQueryParameter(query, "apiKey", apiKey);
        if (statuses != null) {
            for (Order.OrderStatus status : statuses) {
                addQueryParameter(query, "status", status.toString());
            }
        }
        return query.toString();
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Class<?> getResponseClass() {
        return OrdersResponse.class;
    }
}
