/*
 * Pairs each request kind with a fixed integer code, running from 1 to 7.
 */
package com.ralvirex.driverapp.view

/**
 * Enum to define resultCode
 */
enum class ResultCode(val code: Int) {
    SELECT_PICTURE(1),
    PHOTO_FOR_UPLOAD(2),
    DOCUMENT_FOR_UPLOAD(3),
    CABCARD_GO(4),
    SUM_UP_LOGIN_HANDLER(5),
    SUM_UP_TAKE_PAYMENT_HANDLER(6),
    SUM_UP_OPEN_SETTINGS(7);
}
