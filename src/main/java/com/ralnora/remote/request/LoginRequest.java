package com.ralnora.remote.request;

import android.content.Context;

import com.beardedhen.common.remote.request.BaseFormEncodedRequest;
import com.ralnora.remote.response.LoginResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Logs a store user in: POST login with the user id, password and store id as form fields. The
 * answer carries the API key that the later requests send.
 */
public class LoginRequest extends BaseFormEncodedRequest {

    private String userId;
    private String password;
    private String storeId;

    public LoginRequest(Context context, String host, String userId, String password, String storeId) {
        super(host);
        this.userId = userId;
        this.password = password;
        this.storeId = storeId;
    }

    @Override
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("userId", userId);
        parameters.put("password", password);
        parameters.put("storeId", storeId);
        return parameters;
    }

    @Override
    public String getPath() {
        return "login";
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public Class<?> getResponseClass() {
        return LoginResponse.class;
    }
}
