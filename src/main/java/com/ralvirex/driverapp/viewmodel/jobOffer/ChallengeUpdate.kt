/*
 * Builds a challenge progress that has only a name and icon ids, with goal and current progress
 * cleared to null. It loads the Int icons concurrently within the caller's scope, then stores the
 * result on the job model and posts it to the challenge observable.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class ChallengeUpdate(
    private val challengeName: String,
    private val challengeIconIds: List<Int>?,
    private val model: JobOfferViewModel
) {
    suspend fun CoroutineScope.update() {
        val progress = JobOfferViewModel.ChallengeProgress().apply {
            this.challengeName = this@ChallengeUpdate.challengeName
            this.bookingsGoal = null
            this.currentProgress = null
            // Icons are loaded in parallel and awaited before the progress is published
            challengeIconIds?.map {
                launch {
                    ChallengeIconLoader(this@apply, model, it)()
                }
            }?.joinAll()
        }
        model.jobModel.challengeInfo = progress
        model.challenge.postValue(model.jobModel.challengeInfo)
    }
}
