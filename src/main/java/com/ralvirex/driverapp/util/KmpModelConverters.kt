/*
 * Extension helpers that convert job history models to the older Android types: stage type strings
 * become RalvirexJob.StageType, and payment types map by name through PaymentType.getByType.
 */
package com.ralvirex.driverapp.util

import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.data.PaymentType
import com.ralvirex.driverservice.RalvirexJob
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType as KMPPaymentType

// Converters mapping the KMP models to the legacy Android types.
object KmpModelConverters {
    /**
     * Any type other than exactly "Pickup" or "Via", including a different letter case, becomes
     * DESTINATION.
     */
    fun JobStage.getRalvirexStageType(): RalvirexJob.StageType =
        when (this.type) {
            "Pickup" -> RalvirexJob.StageType.PICKUP
            "Via" -> RalvirexJob.StageType.VIA
            else -> RalvirexJob.StageType.DESTINATION
        }

    val KMPPaymentType.legacyAndroidType: PaymentType
        get() = PaymentType.getByType(this.name)

}
