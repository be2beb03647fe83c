package com.ralnora.remote.request;

import com.beardedhen.common.remote.request.BaseRequest;
import com.ralnora.remote.response.AlertTimesResponse;

/**
 * Reads the alert times: GET alerttimes.
 */
public class AlertTimesRequest extends BaseRequest {

    private String apiKey;

    public AlertTimesRequest(String host, String apiKey) {
        super(host);
        this.apiKey = apiKey;
    }

    @Override
    public String getPath() {
        return "alerttimes";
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
        return AlertTimesResponse.class;
    }
}
