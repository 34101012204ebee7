/*
 * Serializable incentive condition whose image field is read from and written under the key
 * imageID.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * fullImagePath is transient, so it is never encoded and is empty after decoding.
 */
@Serializable
data class Condition (

    @SerialName("imageID")
    var image: Int,
    @Transient
    var fullImagePath: String = "",
    val warningImageID: String,
    val millisecondsRemaining: String,
    val description:String?

)
