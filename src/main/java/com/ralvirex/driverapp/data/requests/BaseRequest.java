/*
 * Gives every request class a JSON body built by Gson from its fields.
 */
package com.ralvirex.driverapp.data.requests;

import com.google.gson.Gson;

public abstract class BaseRequest {

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
