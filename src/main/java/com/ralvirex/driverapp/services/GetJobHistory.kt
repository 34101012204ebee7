/*
 * Fetches job history for a date range asynchronously and returns a UUID at once that identifies
 * the eventual result. The work runs on WebAPIConnection's post handler, where a GET request
 * holder is built and then either cached jobs are sent to listeners straight away or the request
 * goes to the server. When the server answers, the response method parses the JSON job list,
 * stores it in the cache keyed by the range's millisecond bounds, and returns what the cache now
 * holds for that range. Listeners tell results apart by the UUID.
 */
package com.ralvirex.driverapp.services

import com.ralvirex.driverapp.businesslogic.jobhistory.controllers.GetJobHistory as JobHistoryCache
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.util.UtilMethods
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Response
import java.util.Calendar
import java.util.UUID

object GetJobHistory {

    @JvmStatic
    fun perform(startDate: Calendar, endDate: Calendar): UUID {
        // The UUID is returned before the posted task runs, so the caller can match either the
        // cached notification or the later server response to this call.
        val uuid = UUID.randomUUID()
        // Copies are taken before the task is posted, so later changes to the caller's calendars do
        // not alter the range used for the query or to key the cache.
        val cachedStartDate = startDate.clone() as Calendar
        val cachedEndDate = endDate.clone() as Calendar
        WebAPIConnection.webAPIConnection.postHandler.post {
            val holder = WebAPIConnection.Holder.HolderBuilder(WebAPIConnection.REST_METHOD.GET)
                .setName("Job History")
                .setUUID(uuid)
                .setPath("/api/driverapp/JobHistory")
                .setQuery(
                    "From="
                            + UtilMethods.formatDate(cachedStartDate)
                            + "&To="
                            + UtilMethods.formatDate(cachedEndDate)
                            + "&Fields=2147483647&SupportsCancellationsAndNoFares=true"
                )
                .setHeaders(WebAPIConnection.getDefaultHeaders())
                .setRetry(true)
                .setResponseMethod(JobHistoryResponseMethod(cachedStartDate, cachedEndDate))
                .build()

            // Answer from the cache when the range is already held, otherwise ask the server
            val cached = JobHistoryCache.checkJobHistoryCache(cachedStartDate.timeInMillis, cachedEndDate.timeInMillis)
            // On a cache hit the holder is still built and passed along, so the notification
            // carries the same UUID and request details a server reply would; no network request
            // is made.
            if (cached) {
                WebAPIConnection.notifyListeners(
                    WebAPIConnection.ResponseObject(
                        uuid,
                        WebAPIConnection.CommandStatus.SUCCESS,
                        WebAPIConnection.WebApiResult.Success(
                            JobHistoryCache.getFromJobHistoryCache(cachedStartDate.timeInMillis, cachedEndDate.timeInMillis)
                        ),
                        holder
                    )
                )
            } else {
                WebAPIConnection.send(holder)
            }
        }
        return uuid
    }

    /**
     * Keeps its own copies of the range, so the cache write and read in doAfter use the same
     * bounds the request was made for.
     */
    private class JobHistoryResponseMethod(start: Calendar, end: Calendar) :
        WebAPIConnection.ResponseMethod {
        private val startDate: Calendar
        private val endDate: Calendar
        override fun doAfter(response: Response): ArrayList<Job> {
            // The !! throws if the response has no body.
            val responseBody: String = response.body!!.string()

            val gson = Gson()
            val arrayListType = object : TypeToken<ArrayList<Job>>() {
            }.type
            // Null entries in the parsed array are dropped before caching.
            val parsedJSONArray = gson.fromJson<Any>(responseBody, arrayListType) as ArrayList<Job?>

            JobHistoryCache.addToJobHistoryCache(parsedJSONArray.filterNotNull().toMutableList(), startDate.timeInMillis, endDate.timeInMillis)

            // Returns the cache's contents for the range after the add, not the parsed list
            // itself, wrapped in a new ArrayList.
            return ArrayList(JobHistoryCache.getFromJobHistoryCache(startDate.timeInMillis, endDate.timeInMillis))
        }

        init {
            startDate = start.clone() as Calendar
            endDate = end.clone() as Calendar
        }
    }
}
