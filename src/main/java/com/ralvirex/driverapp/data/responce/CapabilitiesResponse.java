/*
 * Parses a response body shaped as an object with a capabilities array and returns that array as a
 * list of CapabilitiesModel.
 */
package com.ralvirex.driverapp.data.responce;

import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import okhttp3.Response;

public class CapabilitiesResponse implements WebAPIConnection.ResponseMethod {

    /**
     * Wrapper matching the outer JSON object so Gson can reach the nested capabilities array.
     */
    private static class CapabilitiesModelHolder {
        public ArrayList<CapabilitiesModel> capabilities;
    }

    @Override
    public ArrayList<CapabilitiesModel> doAfter(Response response) throws IOException {

        Gson gson = new Gson();
        Type holderType = new TypeToken<CapabilitiesModelHolder>() {
        }.getType();
        // body().string() reads the whole body once; an empty body makes fromJson return null, so
        // the next line would throw.
        CapabilitiesModelHolder models = gson.fromJson(response.body().string(), holderType);
        return models.capabilities;
    }

}
