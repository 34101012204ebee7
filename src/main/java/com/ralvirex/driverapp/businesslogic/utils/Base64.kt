package com.ralvirex.driverapp.businesslogic.utils

import android.os.Build

/**
 * Simple abstraction over API 26+ & older API levels in order to provide Base64 encoding/decoding functionality to the code base.
 *
 **/
object Base64 {
    fun encode(data: ByteArray): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String(java.util.Base64.getEncoder().encode(data))
        } else {
            android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP)
        }

    fun decode(data: String): ByteArray =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            java.util.Base64.getDecoder().decode(data)
        } else {
            android.util.Base64.decode(data, android.util.Base64.NO_WRAP)
        }
}
