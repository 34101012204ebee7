/*
 * Suspends until the incentive controller returns the image string for the id, then appends it to
 * the caller's list.
 */
package com.ralvirex.driverapp.viewmodel

import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController

internal suspend fun addChallengeImage(
    images: MutableList<String>,
    controller: IncentiveController,
    imageId: Int
) {
    images.add(controller.getImageForId(imageId))
}
