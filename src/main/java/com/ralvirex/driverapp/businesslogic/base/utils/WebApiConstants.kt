/*
 * Collects the path segments, media types and header names used to build web API requests, plus
 * one shared header map that starts with a JSON Accept header. defaultHeaders gives back that same
 * mutable map on every read, after syncing the session header with ApiConfiguration.webApiToken.
 * Any entries a caller adds therefore stay for later reads.
 */
package com.ralvirex.driverapp.businesslogic.base.utils

object WebApiConstants {
    const val RALVIREX_NAMESPACE = "http://vendor.example/update/"

    const val INCENTIVE_PERKS = "perks"

    const val INSTAPAY_BANK_DETAILS =
        "instapay/savedriverdetails"
    const val MEDIA_TYPE_DATA_JSON = "application/json"
    const val MEDIA_TYPE_DATA_XML = "application/xml"
    const val MEDIA_TYPE_DATA_URL_ENCODED = "application/x-www-form-urlencoded"
    const val AUTH_SESSION_HEADER = "Driver-Session"

    // WebAPI methods
    const val AUTHENTICATE = "Authenticate"
    const val DRIVER_DETAILS = "details"
    const val SHEETS = "driversheet2"
    const val BALANCE = "balance2"

    const val WORK_FILTERS = "WorkFilter"
    const val INCENTIVE_IMAGE_BASE_URL =
        "https://cdn.vendor.example/driverincentives/"
    /**
     * Begins with a slash, unlike most relative paths here, so joining it to a base that ends in a
     * slash doubles the slash.
     */
    const val INCENTIVE_IMAGE_LOOK_UP = "/driverincentives/imageslookup"
    const val INCENTIVE_OVERVIEW = "driverincentives/profile"
    const val INSTAPAY_DETAILS = "instapay/details"
    const val INCENTIVE_CHALLENGES = "driverchallengesprogress"
    const val INCENTIVE_JOB_CHALLENGES = "challenges/forthisjob/"
    const val INSTAPAY_CAN_WITHDRAW = "instapay/canwithdraw"
    const val INSTAPAY_ACCEPT_TERMS_AND_CONS = "instapay/accepttncs"
    const val INSTAPAY_WITHDRAW = "instapay/withdraw"
    const val CLOVER_PAYMENT_DETAILS = "v1/payments/external/"
    const val CLOVER_PAYMENT = "v1/payments"
    /**
     * A suffix with a leading slash, unlike the other CLOVER_ paths.
     */
    const val CLOVER_RECEIPT_END = "/receipt"
    const val CLOVER_RECEIPT = "v1/payments/"
    const val CLOVER_CANCEL = "v1/device/cancel"
    const val CLOVER_CUSTOM_RECEIPT = "v1/device/print/text"
    const val CLOVER_ACE_CARD = "validateACEcard"
    const val CLOVER_STATUS = "v1/device/status"
    const val CLOVER_TIPPING = "v1/device/read-tip"
    const val CLOVER_WELCOME_SCREEN = "v1/device/welcome"
    /**
     * Starts and ends with a slash, so it already separates whatever comes before and after it.
     */
    const val DRIVER_APP_PATH = "/api/driverapp/"
    const val CLOVER_RESET = "v1/device/reset"
    const val JOB_HISTORY_PATH = "JobHistory"
    const val CLOVER_AUTH = "cloverauthorise"

    /**
     * The only map defaultHeaders returns; it is mutated on each read without any locking.
     */
    private val headers = mutableMapOf("Accept" to "application/json")

    /**
     * The returned instance is the shared map, not a copy, so writes by callers change what every
     * later caller sees.
     */
    val defaultHeaders: MutableMap<String, String> get() {
        // The session header follows the current token. A null token removes any value
        // written by an earlier call.
        ApiConfiguration.webApiToken?.let {
            headers[AUTH_SESSION_HEADER] = it
        } ?: headers.remove(AUTH_SESSION_HEADER)
        return headers
    }
}
