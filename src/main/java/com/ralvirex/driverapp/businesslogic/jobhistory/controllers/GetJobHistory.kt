package com.ralvirex.driverapp.businesslogic.jobhistory.controllers

import com.ralvirex.driverapp.businesslogic.SystemTime
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.Helpers
import com.ralvirex.driverapp.businesslogic.base.utils.WebApiConstants
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job

import io.ktor.client.statement.HttpResponse
import io.ktor.util.reflect.typeInfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Controller to handle getting a driver's job history and maintaining updates to it in a cache
 */
object GetJobHistory {

    // Holds an id and a list of jobs as the cache
    private val jobHistoryCache: MutableMap<String, MutableList<Job>> = mutableMapOf()
    /**
     * Only set when a fetch covers today, so the refresh timer starts only then. While null,
     * cached days never expire on their own.
     */
    private var lastChecked: Long? = null

    // Time in ms between refreshing the cache
    private const val REFRESH_TIME_MILLIS = 10 * 60 * 1000 // 10 Minutes
    private const val millisInDay: Long = 24 * 60 * 60 * 1000

    @JvmStatic
    fun perform(startDate: Long, endDate: Long, onComplete: (ApiResponse<List<Job>>) -> Unit) {

        val startOfStartDay = SystemTime.getDayPart(startDate)
        val startOfEndDay = SystemTime.getDayPart(endDate)
        val request = RequestHolder<List<Job>>(
            name = "Job History",
            path = "/api/driverapp/JobHistory",
            query = "From=${Helpers.formatGMTDate(startOfStartDay)}" +
                    "&To=${Helpers.formatGMTDate(startOfEndDay + millisInDay)}" +
                    "&Fields=${Int.MAX_VALUE}" +
                    "&SupportsCancellationsAndNoFares=true",
            headers = WebApiConstants.defaultHeaders,
        )

        // Cache is a map of the start of a day (in ms) to a list of jobs for that day
        // This is to support clearing the cache at any date
        // For simplicity we'll always check days from the start of the start to the end of the end date,
        // but only return the exact hours that the user requested
        // So if the user calls for Mon 5pm to Weds 5pm, we'll still fetch from Mon 00:00 to Thurs 00:00
        val cachedJobs = synchronized(this) {
            if (checkJobHistoryCache(startOfStartDay, startOfEndDay)) getFromJobHistoryCache(startDate, endDate) else null
        }
        if (cachedJobs != null) {
            // Cache already has all dates
            onComplete(ApiResponse.Success(cachedJobs))
            return
        }

        // On this path onComplete runs on a background thread, while a cache hit calls it on the
        // caller's thread before perform returns.
        CoroutineScope(Dispatchers.IO).launch {
            val result = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(request, null) { response: HttpResponse ->
                    response.call.bodyNullable(typeInfo<List<Job>>()) as List<Job>
                }
            }
            if (result is ApiResponse.Success) {
                AnalyticsController.log(tag = "JobHistory", message = "adding to cache")
                // Every day in the range gets an entry, even an empty list, so a later check finds
                // days with no jobs as cached instead of fetching them again.
                val jobs = synchronized(GetJobHistory) {
                    addToJobHistoryCache(result.data.toMutableList(), startOfStartDay, startOfEndDay)
                    getFromJobHistoryCache(startDate, endDate)
                }
                onComplete(ApiResponse.Success(jobs))
            } else if (result is ApiResponse.Error) {
                onComplete(result)
            }

            // Extra log for the network call
            AnalyticsController.log(
                tag = "GetJobHistory",
                message = "ktorPerform: $result",
                level = AnalyticsController.LogLevel.INFO
            )
        }
    }

    /**
     * Clears today and yesterday from the cache and resets the last refresh time.
     */
    @JvmStatic
    fun invalidateCache() {

        // Only today and yesterday can still change, so older cached days are kept.
        val startOfToday = SystemTime.getDayPart(SystemTime.now).toString()
        val startOfYesterday = SystemTime.getDayPart(SystemTime.now - millisInDay).toString()
        synchronized(this) {
            jobHistoryCache.remove(startOfToday)
            jobHistoryCache.remove(startOfYesterday)
            lastChecked = null
        }
    }

    /**
     * Adds the jobs to a cache list for the date range
     * @param jobHistory List of the driver's jobs
     * @param startTime The start time of the request range
     * @param endTime The end time of the request range
     */
    @Synchronized
    internal fun addToJobHistoryCache(
        jobHistory: MutableList<Job>,
        startTime: Long,
        endTime: Long,
    ) {
        // Filtering keeps this order, so each day's list stays sorted and getFromJobHistoryCache
        // returns jobs in that order, one day after another.
        jobHistory.sort()
        val end = SystemTime.getDayPart(endTime)
        val todayAsDateId = SystemTime.getDayPart(SystemTime.now).toString()
        var cacheDate: Long = startTime
        while (true) {
            // Snapping each step back to a day start keeps the ids matching the ones
            // checkJobHistoryCache and getFromJobHistoryCache build.
            cacheDate = SystemTime.getDayPart(cacheDate)
            val idDate = cacheDate.toString()
            // Get all jobs for the day
            jobHistoryCache.set(idDate, jobHistory.filter { job ->
                SystemTime.getDayPart(job.getScheduledPickupInstant() ?: 0) == cacheDate
            }.toMutableList())

            if (idDate == todayAsDateId) {
                // Cache being updated today
                lastChecked = SystemTime.now
            }

            // The end day is inclusive, so a range inside one day still stores one entry.
            if (cacheDate >= end) {
                return
            }
            cacheDate += millisInDay
        }
    }

    private fun afterOrEqual(d1: Long?, d2: Long?): Boolean {
        if (d1 == null || d2 == null) return false
        return d1 > d2 || d1 == d2
    }

    @Synchronized
    internal fun checkJobHistoryCache(
        startTime: Long,
        endTime: Long,
    ): Boolean {
        // Check if the cache ought to be refreshed
        lastChecked?.let {
            val timeSinceSave = SystemTime.now - it
            // The limit is 600000 ms, which is 10 minutes since today was last fetched.
            if (timeSinceSave > REFRESH_TIME_MILLIS) {
                // Invalidate the cache
                invalidateCache()
            }
        }

        // Check whether we have all the days in cache
        val end = SystemTime.getDayPart(endTime)
        var dateId: Long = startTime
        while (true) {
            dateId = SystemTime.getDayPart(dateId)

            if (!jobHistoryCache.containsKey(dateId.toString())) {
                return false
            }
            if (dateId >= end) {
                break
            }
            dateId += millisInDay
        }
        return true
    }

    @Synchronized
    internal fun getFromJobHistoryCache(startTime: Long, endTime: Long): List<Job> {
        val end = SystemTime.getDayPart(endTime)
        val list: MutableList<Job> = mutableListOf()
        var dateId: Long = startTime
        while (true) {
            dateId = SystemTime.getDayPart(dateId)
            jobHistoryCache[dateId.toString()]?.let {
                list += it
            }
            if (dateId >= end) {
                break
            }
            dateId += millisInDay
        }

        return list.filter { job ->
            val jobStart = job.getScheduledPickupInstant() ?: 0
            // Start is inclusive and end exclusive, so a Mon 17:00 to Wed 17:00 request returns
            // jobs from Mon 17:00 up to, but not including, Wed 17:00.
            jobStart >= startTime && jobStart < endTime
        }.toMutableList()
    }

}
