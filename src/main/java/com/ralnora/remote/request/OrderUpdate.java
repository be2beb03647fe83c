package com.ralnora.remote.request;

import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.ralnora.entity.Order;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets an order's status: PUT orders/{orderId}/status with the status as a form field. The server
 * answers with the changed order.
 */
public class OrderUpdate extends BaseFormEncodedRequest {

    private long orderId;
    private String status;
    private String apiKey;

    public OrderUpdate(String host, long orderId, String status, String apiKey) {
        super(host);
        this.orderId = orderId;
        this.status = status;
        this.apiKey = apiKey;
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("status", status);
        return parameters;
    }

    @Override
    public String getPath() {
        return "orders/" + orderId + "/status";
    }

    @Override
    public String getQuery() {
        StringBuilder query = new StringBuilder();
        addQueryParameter(query, "apiKey", apiKey);
        return query.toString();
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public Class<?> getResponseClass() {
        return Order.class;
    }
}
