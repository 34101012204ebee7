/*
 * Response handler whose doAfter ignores the HTTP response and always returns an empty string,
 * throwing nothing itself.
 */
package com.ralvirex.driverapp.data.responce;

import com.ralvirex.driverapp.services.WebAPIConnection;

import java.io.IOException;

import okhttp3.Response;

public class PutCapabilitiesResponse implements WebAPIConnection.ResponseMethod {
    @Override
    public String doAfter(Response response) throws IOException {
        return "";
    }
}
