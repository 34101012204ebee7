/*
 * Works like the Int icon loader, but takes a Short id and widens it to Int before the controller
 * lookup.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

internal class ShortChallengeIconLoader(
    private val progress: JobOfferViewModel.ChallengeProgress,
    private val model: JobOfferViewModel,
    private val iconId: Short
) {
    suspend operator fun invoke() {
        progress.iconIds.add(model.incentiveController.getImageForId(iconId.toInt()))
    }
}
