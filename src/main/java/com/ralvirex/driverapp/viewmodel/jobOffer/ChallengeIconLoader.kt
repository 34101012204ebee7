/*
 * Fetches the image for one Int icon id from the incentive controller and appends it to the
 * progress's iconIds.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

internal class ChallengeIconLoader(
    private val progress: JobOfferViewModel.ChallengeProgress,
    private val model: JobOfferViewModel,
    private val iconId: Int
) {
    suspend operator fun invoke() {
        progress.iconIds.add(model.incentiveController.getImageForId(iconId))
    }
}
