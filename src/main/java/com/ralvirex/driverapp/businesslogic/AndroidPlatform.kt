/*
 * Android implementation of Platform. The name is "Android " plus the SDK level, such as "Android
 * 34", and emulator detection matches build properties against known emulator markers.
 */
package com.ralvirex.driverapp.businesslogic

import android.os.Build.BRAND
import android.os.Build.DEVICE
import android.os.Build.FINGERPRINT
import android.os.Build.HARDWARE
import android.os.Build.MANUFACTURER
import android.os.Build.MODEL
import android.os.Build.PRODUCT

internal class AndroidPlatform : Platform {
    override val name: String = "Android ${android.os.Build.VERSION.SDK_INT}"
    /**
     * This is recomputed on each read. && binds tighter than ||, so the first test needs both
     * brand and device to start with "generic", while any single later match returns true.
     */
    override val checkIfEmulator: Boolean
        get() = BRAND.startsWith("generic") && DEVICE.startsWith("generic")
                || FINGERPRINT.startsWith("generic")
                || FINGERPRINT.startsWith("unknown")
                || HARDWARE.contains("goldfish")
                || HARDWARE.contains("ranchu")
                || MODEL.contains("google_sdk")
                || MODEL.contains("Emulator")
                || MODEL.contains("Android SDK built for x86")
                || MANUFACTURER.contains("Genymotion")
                || PRODUCT.contains("sdk_google")
                || PRODUCT.contains("google_sdk")
                || PRODUCT.contains("sdk")
                || PRODUCT.contains("sdk_x86")
                || PRODUCT.contains("sdk_gphone64_arm64")
                || PRODUCT.contains("vbox86p")
                || PRODUCT.contains("emulator")
                || PRODUCT.contains("simulator")
}
