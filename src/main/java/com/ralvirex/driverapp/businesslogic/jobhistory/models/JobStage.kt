/*
 * Holds one serializable stop of a job and derives an address, a stage type and a completion time
 * from its raw fields.
 */
package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.SystemTime
import kotlinx.serialization.Serializable

@Serializable
data class JobStage(
    val type: String? = "",
    val passenger: Int? = 0,
    val address: String? = "",
    val zone: Short? = 0,
    val latitude: Int? = 0,
    val longitude: Int? = 0,
    val completedTime: String? = ""
) {
    enum class StageType {
        PICKUP,
        VIA,
        DESTINATION
    }

    val jobAddress: JobAddress
        get() = JobAddress(address, zone, latitude, longitude)

    /**
     * Only exact "Pickup" and "Via" match; null, empty or any other text becomes DESTINATION.
     */
    val stageType: StageType
        get() = when (type) {
            "Pickup" -> StageType.PICKUP
            "Via" -> StageType.VIA
            else -> StageType.DESTINATION
        }

    val completedInstant: Long?
        get() = try {
            // A null completedTime throws here, so both it and any parse failure yield null.
            SystemTime.parse(completedTime!!)
        } catch (ex: java.lang.Exception) {
            null
        }

}
