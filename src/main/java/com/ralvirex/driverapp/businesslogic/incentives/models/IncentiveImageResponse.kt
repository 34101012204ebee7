/*
 * Serializable model of an incentive image, holding its numeric id and file name.
 */
package com.ralvirex.driverapp.businesslogic.incentives.models

import kotlinx.serialization.Serializable

@Serializable
data class IncentiveImageResponse(
    var id: Int,
    var fileName: String)
