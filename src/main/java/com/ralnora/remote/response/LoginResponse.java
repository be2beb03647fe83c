package com.ralnora.remote.response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * The login answer: the API key for later requests and the store's environment settings, given
 * raw as "name=value" pairs separated by ';' (e.g. "apitimer=15;browermode=yes").
 */
public class LoginResponse {

    @SerializedName("apiKey")
    private String apiKey;

    @SerializedName("properties")
    private String properties;

    public String getApiKey() {
        return apiKey;
    }

    public String getProperties() {
        return properties;
    }

    /**
     * The settings as a map (apitimer, browermode, refreshbrowser, weburlstring). Null when the
     * answer has none; a pair without '=' is skipped.
     */
    public Map<String, String> getEnviromentMap() {
        if (properties == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : properties.split(";")) {
            int separator = pair.indexOf('=');
            if (separator > 0) {
                map.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
            }
        }
        return map;
    }
}
