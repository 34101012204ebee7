/*
 * Queues a POST that asks the server to text a driver payment link to a phone number, and returns
 * a random UUID immediately, before any network work happens. The same UUID is attached to the
 * request, and the nested response class judges the reply by its body.
 */
package com.ralvirex.driverapp.services;

import com.ralvirex.driverapp.data.requests.SendSmsLink;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Response;

public class SendSmsLinkToNumber {

    public static UUID perform(String number, String linkId){
        UUID uuid = UUID.randomUUID();
        final SendSmsLink link = new SendSmsLink();
        link.number = number;
        link.link = linkId;

        // The request is only posted to the handler here, so the method returns at once. The UUID
        // set on the holder is the one the caller gets back.
        WebAPIConnection.webAPIConnection.postHandler.post(() ->
                WebAPIConnection.send(
                        new WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.POST)
                        .setName("Send SMS to number")
                        .setUUID(uuid)
                        .setPath("/api/driverapp/sendDriverPaymentLinkText")
                        .setHeaders(WebAPIConnection.getDefaultHeaders())
                        .setBody("application/json", link.toJsonString())
                        .setRetry(true)
                        .setResponseMethod(new response())
                        .build()));
        return uuid;
    }

    private static class response implements WebAPIConnection.ResponseMethod{
        @Override
        public Boolean doAfter(Response response) throws IOException {
            boolean result = false;

            String json = response.body().string();

            // Success means an empty body. Any text at all from the endpoint makes doAfter return
            // false.
            if (json.equals("")) {
                result = true;
            }

            return result;
        }
    }
}
