/*
 * Loads driver incentive data from injected services and publishes each result through Kotlin
 * flows that UI code can collect: the overview count, challenge lists, perks, challenges tied to
 * one booking, and the active super-job count. Each overview, list or perk-activation load emits a
 * LOADING DataSource first, then ERROR or SUCCESSFUL with mapped data. Image URLs come from a
 * lookup list that is fetched lazily and cached in listOfImages, so any mapping step may trigger
 * that fetch. Completion events queue items in incentivesEarned and then emit showIncentivesEarned
 * so a collector can read the queue.
 */
package com.ralvirex.driverapp.businesslogic.incentives.controller

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.incentives.models.RalvirexChallengeProgressWrapper
import com.ralvirex.driverapp.businesslogic.incentives.models.RalvirexPerkEarnedWrapper
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentiveImageResponse
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentivePerk
import com.ralvirex.driverapp.businesslogic.incentives.models.Perk
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveChallenges
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveImageLookUp
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveJobChallenges
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveOverview
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentivePerks
import com.ralvirex.driverapp.businesslogic.incentives.services.GetSuperJobCount
import com.ralvirex.driverapp.businesslogic.incentives.services.PostActivatePerk
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Dependencies are resolved through Koin by inject, so an instance only works once the matching
 * services and PerkActions are registered in the Koin graph.
 */
class IncentiveController : KoinComponent {

    companion object {
        const val PERK_RULE = "perk_rule"
        /**
         * Bit mask tested against an offer's flags in checkIsSuperJob, for example 65 and 64 gives
         * 64 (super job) while 32 and 64 gives 0 (not).
         */
        private const val SUPER_JOB_FLAG = 64
        /**
         * Lookup id passed to getImageForId whenever a super-job image URL is needed.
         */
        private const val SUPER_JOB_IMAGE_ID = 2
    }

    enum class State {
        LOADING, ERROR, SUCCESSFUL
    }

    /**
     * Every LOADING and ERROR value built here leaves data null; only SUCCESSFUL values carry
     * data.
     */
    data class DataSource<T>(val state: State, val data: T? = null)
    data class IncentiveOverview(val activeChallenges: Int)
    data class ActivePerk(val amount: Int, val image: String)

    data class Challenge(
        val name: String,
        val total: Int,
        val progress: Int,
        var image: Int?,
        var fullImagePath: String,
        val id: Int,
        val description: String?,
        val perk: Perk?,
        val frozen: Boolean,
        val inProgress: Boolean = false
    )

    enum class Type {
        Perk,
        Challenge,
        SuperJob
    }

    /**
     * The data holds a RalviRexPerkWrapper for Perk, a RalviRexCompletedChallengeWrapper for
     * Challenge, and a plain image URL String for SuperJob, so readers must cast by type.
     */
    data class InventiveToShow(val type: Type, val data: Any)

    private val challengeService by inject<GetIncentiveChallenges>()
    private val overviewService by inject<GetIncentiveOverview>()
    private val imageService by inject<GetIncentiveImageLookUp>()
    private val getIncentivePerks by inject<GetIncentivePerks>()
    private val postActivatePerk by inject<PostActivatePerk>()
    private val getIncentiveJobChallenges by inject<GetIncentiveJobChallenges>()
    internal val getSuperJobCount by inject<GetSuperJobCount>()
    /**
     * Stays null until an image fetch succeeds; a failed fetch leaves it null so the next lookup
     * retries the service.
     */
    private var listOfImages: List<IncentiveImageResponse>? = null
    /**
     * Koin is asked for every registered PerkActions on each read, so each perk that getMyPerks
     * maps gets new action instances of its own.
     */
    private val perkActions: List<PerkActions> get() = getKoin().getAll()

    val challenges = MutableStateFlow(DataSource<List<Challenge>>(State.LOADING))
    val perks = MutableStateFlow(DataSource<List<PerkActions>>(State.LOADING))
    val activatePerk = MutableStateFlow(DataSource<Unit>(State.LOADING))
    /**
     * Plain MutableSharedFlow has no replay, so values emitted while nothing is collecting are
     * dropped; the same holds for jobChallenges, isSuperJob and showIncentivesEarned.
     */
    val activatePerkErrorMessage = MutableSharedFlow<String>()
    val overview = MutableStateFlow(DataSource<IncentiveOverview>(State.LOADING))
    val jobChallenges = MutableSharedFlow<DataSource<List<Challenge>>>()
    /**
     * Starts at zero with an empty image until getActivePerks runs.
     */
    val activeIncentivePerks = MutableStateFlow(ActivePerk(0, ""))
    val isSuperJob: MutableSharedFlow<Pair<Boolean, String>> = MutableSharedFlow()

    /**
     * Appended from coroutines on Dispatchers.IO; the copy-on-write list lets a reader iterate
     * while those appends happen.
     */
    val incentivesEarned: MutableList<InventiveToShow> = CopyOnWriteArrayList()
    val showIncentivesEarned = MutableSharedFlow<Unit>()

    @Serializable
    data class RalviRexPerkWrapper(val perk: RalvirexPerkEarnedWrapper, val fullImagePath: String)

    @Serializable
    class RalviRexCompletedChallengeWrapper(
        val perk: RalvirexChallengeProgressWrapper,
        val fullImagePath: String,
        val description: String?
    )

    suspend fun getOverview() = withContext(Dispatchers.IO) {
        overview.emit(DataSource(State.LOADING))
        when (val response = overviewService.perform()) {
            is ApiResponse.Error -> overview.emit(DataSource(State.ERROR))
            is ApiResponse.Success -> {
                overview.emit(
                    DataSource(
                        State.SUCCESSFUL,
                        IncentiveOverview(response.data.numberOfChallenges)
                    )
                )
            }
        }
    }


    /**
     * Replaces the cache on success and keeps the previous cache on error; unlike getImageForId it
     * does not switch to Dispatchers.IO itself.
     */
    suspend fun getImages() {
        when (val response = imageService.perform()) {
            is ApiResponse.Error -> Unit
            is ApiResponse.Success -> {
                listOfImages = response.data
            }
        }
    }


    /**
     * Returns "" without caching when the fetch fails, so each later call fetches again until one
     * succeeds.
     */
    suspend fun getImageForId(id: Int) = withContext(Dispatchers.IO) {
        if (listOfImages != null) {
            return@withContext imageUrlFor(id)
        } else {
            when (val response = imageService.perform()) {
                is ApiResponse.Error -> ""
                is ApiResponse.Success -> {
                    listOfImages = response.data
                    imageUrlFor(id)
                }
            }
        }
    }

    /**
     * Builds the URL from the fixed CDN prefix and the matching entry's fileName; returns "" when
     * the cache is null or no entry has that id.
     */
    private fun imageUrlFor(id: Int): String {
        return listOfImages?.find { it.id == id }?.let { response ->
            "https://cdn.incentives.example/driverincentives/${response.fileName}"
        } ?: ""
    }

    suspend fun getMyPerks() {
        withContext(Dispatchers.IO) {
            perks.emit(DataSource(State.LOADING))
            when (val response = getIncentivePerks.perform()) {
                is ApiResponse.Error -> perks.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> {
                    val incentivePerks = response.data

                    // Mutates the returned perks and their conditions in place; only the first
                    // lookup can hit the network, later ones read the cache.
                    incentivePerks.forEach {
                        it.fullImagePath = getImageForId(it.image)

                        it.conditions.forEach {
                            it.fullImagePath = getImageForId(it.image)
                        }
                    }

                    // Reading perkActions inside the lambda fetches fresh instances per perk, and
                    // the first one whose matchesAction accepts the perk wins. With three perks
                    // where only one is claimed, two get a base PerkActions whose hooks do
                    // nothing.
                    val incentivePerkActions = incentivePerks.map {
                        perkActions.firstOrNull { actions -> actions.matchesAction(it) }
                            ?.apply { perk = it } ?: PerkActions().apply { perk = it }
                    }
                    perks.emit(DataSource(State.SUCCESSFUL, incentivePerkActions.toMutableList()))
                }
            }
        }
    }


    suspend fun getJobChallenges(bookingId: Long) {
        withContext(Dispatchers.IO) {
            jobChallenges.emit(DataSource(State.LOADING))

            when (val response = getIncentiveJobChallenges.perform(bookingId)) {
                is ApiResponse.Error -> jobChallenges.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> {
                    val data = response.data
                    val list = data.map {
                        val perk = it.perk
                        // Missing perk fields fall back to "" or image id 0; the Challenge id is
                        // the perk's image id, and frozen and inProgress are always false here.
                        Challenge(
                            perk?.sourceName ?: "",
                            it.bookingsGoal,
                            it.currentBookingsCount,
                            perk?.image,
                            getImageForId(perk?.image ?: 0),
                            perk?.image ?: 0,
                            perk?.sourceDescription,
                            Perk(
                                perk?.name ?: "",
                                perk?.description,
                                perk?.image ?: 0,
                                getImageForId(perk?.image ?: 0),
                                pointCost = perk?.pointCost ?: "",
                                conditions = perk?.conditions ?: emptyList()
                            ),
                            false,
                            false
                        )
                    }
                    jobChallenges.emit(DataSource(State.SUCCESSFUL, list))
                }
            }
        }
    }

    /**
     * Not suspending: it launches on a new scope and returns at once, so callers cannot wait for
     * the list or cancel the load.
     */
    fun getChallengeList() {
        CoroutineScope(Dispatchers.IO).launch {
            challenges.emit(DataSource(State.LOADING))
            when (val response = challengeService.perform()) {
                is ApiResponse.Error -> challenges.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> {
                    val data = response.data
                    challenges.emit(DataSource(State.SUCCESSFUL, data.map {
                        val perk = it.perk

                        // Fills the perk's fullImagePath in place so the Challenge's perk field
                        // carries resolved URLs too.
                        perk?.fullImagePath = getImageForId(perk?.image ?: 0)
                        perk?.conditions?.forEach {
                            it.fullImagePath = getImageForId(it.image)
                        }

                        // inProgress is true as soon as one booking counts, so progress 0 of 5
                        // gives false and 1 of 5 gives true.
                        Challenge(
                            name = it.name,
                            total = it.bookingsGoal,
                            progress = it.currentBookingsCount,
                            perk?.image,
                            getImageForId(perk?.image ?: 0),
                            it.challengeID,
                            it.description,
                            it.perk,
                            it.isFrozen,
                            it.currentBookingsCount > 0
                        )
                    }))
                }
            }
        }
    }

    /**
     * Requires it.perk to be set, otherwise the !! throws; getMyPerks sets it on every action it
     * publishes.
     */
    suspend fun activatePerk(it: PerkActions) {
        withContext(Dispatchers.IO) {
            activatePerk.emit(DataSource(State.LOADING))
            when (val response = postActivatePerk.perform(it.perk!!.id, it.data)) {
                is ApiResponse.Error -> activatePerk.emit(DataSource(State.ERROR))
                is ApiResponse.Success -> {
                    // A Success with a non-empty errorMessage is a rejection: the message is
                    // emitted, activatePerk goes to SUCCESSFUL to end loading, the perk stays
                    // listed and onPerkActivated is skipped.
                    val errorMessage = response.data?.errorMessage
                    if (errorMessage.isNullOrEmpty()) {
                        // remove relies on PerkActions.equals, which for the base class is
                        // identity, so the instance must come from the perks list to be removed.
                        val list = perks.value.data?.toMutableList()?.apply {
                            remove(it)
                        }
                        perks.emit(DataSource(State.SUCCESSFUL, list))
                        activatePerk.emit(DataSource(State.SUCCESSFUL))

                        // Refreshes the super-job count before the perk's own onPerkActivated hook
                        // runs.
                        getActivePerks()
                    } else {
                        activatePerkErrorMessage.emit(errorMessage)
                        activatePerk.emit(DataSource(State.SUCCESSFUL))
                        return@withContext
                    }
                    it.onPerkActivated()
                }
            }
        }
    }

    /**
     * The refresh coroutine and the earned-perks coroutine run independently, so the queued items
     * may appear before or after the lists reload.
     */
    fun onBookingCompleted(aPerksEarned: List<RalvirexPerkEarnedWrapper>) {
        CoroutineScope(Dispatchers.IO).launch {
            getChallengeList()
            getMyPerks()
        }
        AnalyticsController.log("tester", aPerksEarned.toString())
        // The challenge and perk refresh still runs even when no perks were earned.
        if (aPerksEarned.isEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            val perksToSend = aPerksEarned.map { perk ->
                RalviRexPerkWrapper(perk, getImageForId(perk.imageId))
            }
            incentivesEarned.addAll(perksToSend.map { InventiveToShow(Type.Perk, it) })
            showIncentivesEarned.emit(Unit)
        }
    }

    fun onChallengeProgressed(challengeCompleted: List<RalvirexChallengeProgressWrapper>) {
        // With an empty list nothing is queued and no show event is emitted.
        if (challengeCompleted.isEmpty()) return

        CoroutineScope(Dispatchers.IO).launch {
            val challengesComplete = challengeCompleted.map { wrapper ->
                RalviRexCompletedChallengeWrapper(
                    wrapper,
                    getImageForId(wrapper.imageId),
                    wrapper.sourceName
                )
            }
            incentivesEarned.addAll(challengesComplete.map { InventiveToShow(Type.Challenge, it) })
            showIncentivesEarned.emit(Unit)
        }
    }

    /**
     * Queues the super-job image URL, which is "" when the image lookup fails.
     */
    fun onSuperJobFinished() {
        CoroutineScope(Dispatchers.IO).launch {
            getActivePerks()
            incentivesEarned.add(
                InventiveToShow(Type.SuperJob, getImageForId(SUPER_JOB_IMAGE_ID))
            )
            showIncentivesEarned.emit(Unit)
        }
    }

    /**
     * A supplied count skips the service; a failed service call publishes 0.
     */
    suspend fun getActivePerks(
        numberOfActiveSuperJobs: Int? = null
    ) = withContext(Dispatchers.IO) {
        // Without a known count, ask the service for the current number of super jobs
        val amount = numberOfActiveSuperJobs ?: when (val response = getSuperJobCount.perform()) {
            is ApiResponse.Error -> 0
            is ApiResponse.Success -> response.data.numberOfActiveSuperJobPerks
        }
        activeIncentivePerks.emit(
            ActivePerk(
                amount,
                getImageForId(SUPER_JOB_IMAGE_ID)
            )
        )
    }

    /**
     * Returns the pair and also emits it on isSuperJob; the image is only looked up for a super
     * job.
     */
    suspend fun checkIsSuperJobWithImage(
        followOnBooking: Boolean,
        fobJob: Job?,
        offerJob: Int?
    ) = withContext(Dispatchers.IO) {
        val isSuperJob = checkIsSuperJob(followOnBooking, fobJob, offerJob)

        val imageUrl = if (isSuperJob) {
            getImageForId(SUPER_JOB_IMAGE_ID)
        } else ""
        (isSuperJob to imageUrl).also {
            this@IncentiveController.isSuperJob.emit(it)
        }
    }

    fun checkIsSuperJob(
        followOnBooking: Boolean,
        fobJob: Job?,
        offerJob: Int?
    ): Boolean {
        return if (followOnBooking) {
            // Follow-on bookings decide from the job itself, and a null job or null result counts
            // as not a super job.
            fobJob?.isSuperJob() != null && fobJob.isSuperJob()
        } else {
            // Offers mark a super job with a bit in their flags
            offerJob?.let {
                (it and SUPER_JOB_FLAG) == SUPER_JOB_FLAG
            } ?: false
        }
    }
    /**
     * Base for perk-specific behaviour registered in Koin: subclasses override matchesAction to
     * claim a perk and the hooks to react. The base matchesAction always returns false, so a base
     * instance is only used as the fallback in getMyPerks.
     */
    open class PerkActions {
        var perk: IncentivePerk? = null
        var data: String? = null
        var canActivate = MutableStateFlow(true)
        open fun onPerkSwiped() = true
        /**
         * Stores the payload that activatePerk sends with the perk id; it stays null if never set.
         */
        fun setDataToSend(jsonString: String) {
            data = jsonString
        }

        open fun matchesAction(perk: IncentivePerk): Boolean {
            return false
        }

        open fun onViewPopulated() {
        }

        open suspend fun onPerkActivated() {
        }
    }
}
