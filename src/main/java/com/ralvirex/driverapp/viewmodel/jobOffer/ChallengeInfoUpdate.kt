/*
 * Builds a challenge progress from a service ChallengeProgressInfo by copying its name, goal and
 * current progress. It then loads each Short icon id concurrently as a child of the caller's
 * scope, stores the result on the job model and posts it to the challenge observable.
 */
package com.ralvirex.driverapp.viewmodel.jobOffer

import com.ralvirex.driverservice.RalvirexJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class ChallengeInfoUpdate(
    private val info: RalvirexJob.ChallengeProgressInfo,
    private val model: JobOfferViewModel
) {
    suspend fun CoroutineScope.update() {
        val progress = JobOfferViewModel.ChallengeProgress().apply {
            challengeName = info.challengeName
            bookingsGoal = info.bookingsGoal
            currentProgress = info.currentProgress
            // Icons are loaded in parallel and awaited before the progress is published
            info.iconIds?.map {
                launch {
                    ShortChallengeIconLoader(this@apply, model, it)()
                }
            }?.joinAll()
        }
        // The progress is stored first and then posted, so observers get the same object the job
        // model holds.
        model.jobModel.challengeInfo = progress
        model.challenge.postValue(model.jobModel.challengeInfo)
    }
}
