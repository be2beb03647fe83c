/*
 * Holds the store label, which Gson reads from the response's restaurantId JSON field.
 */
package com.ralnora.remote.response;

import com.google.gson.annotations.SerializedName;

public class RestaurantResponse {

    @SerializedName("restaurantId")
    private String storeLabel;

    public String getStoreLabel() {
        return storeLabel;
    }
}
