package com.ralnora.remote.request;

import android.net.Uri;

import com.beardedhen.common.remote.request.BaseRequest;
import com.ralnora.entity.Order;

/**
 * Reads one order of the store: GET restaurants/{restaurantId}/orders/{orderId}.
 */
public class OrderRequest extends BaseRequest {

    private long orderId;
    private String restaurantId;
    private String apiKey;

    public OrderRequest(String host, long orderId, String restaurantId, String apiKey) {
        super(host);
        this.orderId = orderId;
        this.restaurantId = restaurantId;
        this.apiKey = apiKey;
    }

    @Override
    public String getPath() {
        return "restaurants/" + Uri.encode(restaurantId) + "/orders/" + orderId;
    }

    @Override
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        addQueryParameter(query, "apiKey", apiKey);
        return query.toString();
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public Class<?> getResponseClass() {
        return Order.class;
    }
}
