/*
 * Holds fixed file name constants; FileHandler resolves a bare name like these under its Data or
 * Update directory.
 */
package com.ralvirex.driverapp.businesslogic.file.controllers

/**
 * All eight values are distinct, so no two constants share a file or backup.
 */
object FileNames {
    const val METER_TOTALISER_FILENAME = "JJJ"
    const val DRIVER_MESSAGES_FILENAME = "GGG"
    const val DEVICE_SECURITY_FILENAME = "QQQ"
    const val ZONES_FILENAME = "HHH"
    const val ZONE_POINTS_FILENAME = "OOO"
    const val JOB_DATA_FILENAME = "ZZZ"
    const val JOB_DATA_NEW_FILENAME = "JJK"
    const val CHARGING_AREAS_FILENAME = "CHA"
}
