package com.ralnora.remote.request;

import android.content.Context;
import android.net.Uri;

import com.beardedhen.common.remote.request.BaseRequest;
import com.ralnora.configuration.Configuration;
import com.ralnora.remote.response.RestaurantResponse;

/**
 * Reads the store's label: GET restaurants/{storeId}, with the API key stored at login.
 */
public class RestaurantRequest extends BaseRequest {

    private String storeId;
    private String apiKey;

    public RestaurantRequest(Context context, String host, String storeId) {
        super(host);
        this.storeId = storeId;
        this.apiKey = Configuration.getApiKey(context);
    }

    @Override
    public String getPath() {
        return "restaurants/" + Uri.encode(storeId);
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
        return RestaurantResponse.class;
    }
}
