/*
 * Places a bid on a prebooking by POSTing to Prebooking/Bid, with all parameters in the query
 * string and an empty JSON body. perform builds three query pairs and returns the UUID that tags
 * the request. Parsing goes to BidActionResponse, which is given the booking id.
 * overridePrebookingConflict defaults to false, and SupportsPrebookingConflict is always sent as
 * true.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.data.responce.BidActionResponse
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.defaultHeaders
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.send
import com.ralvirex.driverapp.services.WebAPIConnection.Companion.webAPIConnection
import com.ralvirex.driverapp.services.WebAPIConnection.Holder.HolderBuilder
import com.ralvirex.driverapp.services.WebAPIConnection.REST_METHOD
import java.util.UUID

object SendPrebookingBid {
    fun perform(bookingId: Long, overridePrebookingConflict: Boolean = false): UUID {
        val id = UUID.randomUUID()
        webAPIConnection.postHandler.post {
            // The path formats to /api/driverapp/Prebooking/Bid. %s renders the Long and the
            // Booleans through toString, so bookingId 7 with the defaults gives the query
            // Id=7&OverridePrebookingConflict=false&SupportsPrebookingConflict=true.
            send(
                HolderBuilder(REST_METHOD.POST).setName("Prebookings bid").setUUID(id)
                    .setPath(String.format("%sPrebooking/Bid", "/api/driverapp/"))
                    .setQuery(
                                   String.format(
                                    "Id=%s",
                                    bookingId
                                )+ "&" +  String.format(
                                "OverridePrebookingConflict=%s",
                                overridePrebookingConflict
                            ) + "&" + String.format(
                            "SupportsPrebookingConflict=%s",
                            true
                        )
                    ).setBody("application/json","")
                    .setHeaders(defaultHeaders)
                    .setRetry(true)
                    .setResponseMethod(BidActionResponse(bookingId)).build()
            )

        }
        return id
    }
}
