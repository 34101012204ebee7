/*
 * Wraps a nullable token read from the JSON key token, plus a LynkPayType assigned after
 * construction.
 */
package com.ralvirex.driverapp.data.responce

import com.ralvirex.driverapp.services.GetLynkPayToken
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LynkPayToken(@SerializedName("token")
                        val token: String?) : Serializable {

    /**
     * Because it is declared in the body, equals, hashCode and toString ignore it, and reading it
     * before assignment throws.
     */
    lateinit var type: GetLynkPayToken.LynkPayType
}
