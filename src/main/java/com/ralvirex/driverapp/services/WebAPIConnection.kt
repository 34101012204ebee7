/*
 * Sends the driver app's requests to the dispatch web API and returns each result to the main
 * thread. A public call creates a UUID, posts to the main handler to build a Holder, and send runs
 * it on the worker pool. There execute tries each web address in turn, authenticates again once
 * after a 401, and turns the answer into a ResponseObject. Many reads first check a DataStore or
 * controller cache, and answer feeds a cached value down the same delivery path as a network
 * reply. The caller gets its UUID back at once. It can match the answer later through a
 * DoAfterHolder or a CommandListener.
 */
package com.ralvirex.driverapp.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.base.models.AuthenticationResponse
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.controllers.PreBookingBidController
import com.ralvirex.driverapp.data.BusyPeriod
import com.ralvirex.driverapp.data.DriverDetailChange
import com.ralvirex.driverapp.data.DriverReferral
import com.ralvirex.driverapp.data.FlightStats
import com.ralvirex.driverapp.data.JobAction
import com.ralvirex.driverapp.data.JobPeriod
import com.ralvirex.driverapp.data.MissedJobPeriod
import com.ralvirex.driverapp.data.PendingDetailUpdate
import com.ralvirex.driverapp.data.PreBookingBiddingBookingIdsKey
import com.ralvirex.driverapp.data.PreBookingBiddingResponse
import com.ralvirex.driverapp.data.ShiftItem
import com.ralvirex.driverapp.data.VehicleDetailChange
import com.ralvirex.driverapp.data.requests.DriverDetailChangeRequest
import com.ralvirex.driverapp.data.requests.DriverLicenceUpdateRequest
import com.ralvirex.driverapp.data.requests.PreBiddingDetailRequest
import com.ralvirex.driverapp.data.requests.PreBiddingIdRequest
import com.ralvirex.driverapp.data.requests.VehicleDetailChangeRequest
import com.ralvirex.driverapp.data.requests.VehicleLicenceUpdateRequest
import com.ralvirex.driverapp.data.responce.CapabilitiesResponse
import com.ralvirex.driverapp.data.responce.PreBookingBiddingIdsNoFetchResponse
import com.ralvirex.driverapp.data.responce.PreBookingBiddingIdsResponse
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.DriverDetails
import com.ralvirex.driverapp.util.HttpClientBuilder
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.VehicleDetails
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.ralvirex.driverservice.RalvirexDriverMessage
import com.ralvirex.driverservice.RalvirexZone
import com.ralvirex.driverservice.RalvirexZonePolygon
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.io.Serializable
import java.net.URLEncoder
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * REST client of the dispatch web API. Requests run on a background pool; every result reaches
 * the holder's DoAfterHolder, or else the attached listeners, on the main thread. newInstance must
 * run before any other member is used.
 */
class WebAPIConnection private constructor(private val mainApplication: MainApplication) {

    /**
     * Main-thread handler; callers build and send their holders from it.
     */
    @JvmField
    val postHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Listeners are offered a response in attach order until one consumes it.
     */
    private val listeners = LinkedHashSet<CommandListener>()

    /**
     * Responses no listener consumed yet, kept for checkStatus.
     */
    private val responses = ConcurrentHashMap<UUID, ResponseObject>()

    /**
     * A cached pool starts a new named thread whenever none is idle, so several requests can be on
     * the network at once, and their answers can arrive in a different order from the send calls.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool { Thread(it, "WebAPIConnection") }

    /**
     * One Gson instance is shared by parse, ParseAs and jsonBody; Gson is safe to use from several
     * worker threads at once.
     */
    private val gson = Gson()

    companion object {
        // Prefixed to every path; for example "settings" becomes "/api/driverapp/settings" before
        // buildRequest adds the web address in front.
        private const val API = "/api/driverapp/"
        // Used both as the holder name and as the path. execute and buildRequest compare
        // holder.name against it to leave out the session header and to skip re-authentication.
        private const val AUTHENTICATE = "Authenticate"
        private const val SESSION_HEADER = "Driver-Session"
        private const val JSON = "application/json"

        // ignoreUnknownKeys lets the server send fields that Job or AuthenticationResponse do not
        // declare without failing the decode.
        private val json = Json { ignoreUnknownKeys = true }

        // Reading this before newInstance throws UninitializedPropertyAccessException, and every
        // companion member goes through it.
        lateinit var webAPIConnection: WebAPIConnection

        @JvmStatic
        fun newInstance(mainApplication: MainApplication) {
            // A later call replaces the instance, and with it the pool, the listener set and the
            // held responses.
            webAPIConnection = WebAPIConnection(mainApplication)
        }

        @JvmStatic
        fun attach(commandListener: CommandListener) {
            // A set, so attaching the same listener twice keeps one entry in its first position.
            webAPIConnection.listeners.add(commandListener)
        }

        @JvmStatic
        fun remove(commandListener: CommandListener) {
            webAPIConnection.listeners.remove(commandListener)
        }

        /**
         * Accept plus the session token, when one is held.
         */
        @JvmStatic
        fun getDefaultHeaders(): Map<String, String> {
            val headers = mutableMapOf("Accept" to JSON)
            // With no token the map holds only Accept; buildRequest adds the current token again
            // at send time in any case.
            ApiConfiguration.webApiToken?.let { headers[SESSION_HEADER] = it }
            return headers
        }

        val defaultHeaders: Map<String, String>
            // Gives Java callers a defaultHeaders() accessor that builds a fresh map on each read.
            @JvmName("defaultHeaders") get() = getDefaultHeaders()

        /**
         * Runs the holder's request off the main thread and hands the result back on it.
         */
        @JvmStatic
        fun send(holder: Holder) {
            webAPIConnection.executor.execute {
                val responseObject = try {
                    // This may block on the network, on re-authentication and on address failover,
                    // so it must stay on the pool and never run on the main thread.
                    webAPIConnection.execute(holder)
                } catch (e: Exception) {
                    // Reported as FAILED, so the caller is never left waiting for an answer.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    holder.errors.add(e)
                    ResponseObject(holder.uuid, CommandStatus.FAILED, null, holder)
                }
                // Posting to the main looper means deliver, every DoAfterHolder and every listener
                // run on the main thread, whichever worker produced the result.
                webAPIConnection.postHandler.post { deliver(responseObject) }
            }
        }

        private fun deliver(responseObject: ResponseObject) {
            val doAfter = responseObject.holder?.doAfter
            // A response with its own DoAfterHolder goes only there: it is never stored in
            // responses and no listener sees it.
            if (doAfter != null) doAfter.handleResponse(responseObject) else notifyListeners(responseObject)
        }

        @JvmStatic
        fun notifyListeners(responseObject: ResponseObject) {
            // Stored before listeners are offered it, so an answer nobody consumes can still be
            // found by checkStatus.
            responseObject.uuid?.let { webAPIConnection.responses[it] = responseObject }
            notifyAllListeners(responseObject)
        }

        private fun notifyAllListeners(responseObject: ResponseObject) {
            // A copy, so a listener may attach or remove itself while handling the response.
            for (listener in webAPIConnection.listeners.toTypedArray()) {
                // The first listener that returns true ends the loop, and listeners attached later
                // never see that response.
                if (listener.doAfter(responseObject)) {
                    responseObject.uuid?.let { webAPIConnection.responses.remove(it) }
                    return
                }
            }
            // When no listener consumed it, the response is dropped only while the app is active.
            // While inactive it stays held, and a later checkStatus offers it again.
            if (MainApplication.isActive()) responseObject.uuid?.let { webAPIConnection.responses.remove(it) }
        }

        /**
         * Offers every response still held to the listeners again.
         */
        @JvmStatic
        fun checkStatus() {
            webAPIConnection.postHandler.post {
                // Iterating a ConcurrentHashMap's values while notifyAllListeners removes entries
                // is allowed; the iterator is weakly consistent and never throws for concurrent
                // changes.
                for (responseObject in webAPIConnection.responses.values) notifyAllListeners(responseObject)
            }
        }

        /**
         * Answers a request at once with a value already held, through the same path as a
         * network answer.
         */
        private fun answer(uuid: UUID, name: String, response: Any?, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>? = null) {
            // This holder is never sent; it carries only the name, the UUID and the DoAfterHolder,
            // so deliver routes the cached value exactly as it would a network answer.
            val holder = Holder.HolderBuilder(REST_METHOD.GET).setName(name).setUUID(uuid).setDoAfter(doAfter).build()
            // Always reported as SUCCESS, with whatever value the cache returned.
            deliver(ResponseObject(uuid, CommandStatus.SUCCESS, response, holder))
        }

        /**
         * Builds and sends one request from the main thread and returns its id at once.
         */
        private fun request(
            method: REST_METHOD,
            name: String,
            path: String,
            responseMethod: ResponseMethod?,
            doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>? = null,
            query: String? = null,
            body: Pair<String, Any>? = null,
            retry: Boolean = true,
            uuid: UUID = UUID.randomUUID()
        ): UUID {
            // Even a call from the main thread builds the holder later, so the caller always has
            // the returned UUID before any answer can be delivered.
            webAPIConnection.postHandler.post {
                val builder = Holder.HolderBuilder(method).setName(name).setUUID(uuid).setPath(API + path)
                    .setHeaders(getDefaultHeaders()).setRetry(retry).setDoAfter(doAfter).setResponseMethod(responseMethod)
                // Only set when given, so the holder keeps its null query and the URL gets no "?".
                query?.let { builder.setQuery(it) }
                // The pair's first value becomes the holder's media type and the second its body;
                // a ByteArray body later selects the long client timeout.
                body?.let { builder.setBody(it.first, it.second) }
                send(builder.build())
            }
            return uuid
        }

        // Serialised with Gson and sent as application/json.
        private fun jsonBody(value: Any): Pair<String, Any> = JSON to webAPIConnection.gson.toJson(value)

        // The result has the form "From=<date>&To=<date>"; both dates are URL-encoded, so callers
        // append further parameters starting with "&".
        private fun range(from: Calendar, to: Calendar) =
            "From=" + encode(UtilMethods.formatDate(from)) + "&To=" + encode(UtilMethods.formatDate(to))

        // null becomes an empty parameter. Form encoding turns a space into "+", so "BA 123" is
        // sent as "BA+123".
        private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

        // Reified so the TypeToken keeps the generic type. ArrayList<JobPeriod> then parses into
        // JobPeriod objects, not maps. The body can be read only once.
        private inline fun <reified T> parse(response: Response): T =
            webAPIConnection.gson.fromJson(response.body!!.string(), object : TypeToken<T>() {}.type)

        // Jobs are decoded with kotlinx.serialization and Job's own serializer, not with Gson, and
        // unknown keys are ignored.
        private fun parseJobs(response: Response): ArrayList<Job> =
            ArrayList(json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(Job.serializer()), response.body!!.string()))

        //region Session

        @JvmStatic
        fun authenticate(): UUID {
            val uuid = UUID.randomUUID()
            // Sent with its own holder rather than through request, so it never carries the
            // session header and is answered through the listeners.
            webAPIConnection.postHandler.post { send(authenticateHolder(uuid)) }
            return uuid
        }

        // retry is set, so a failed attempt reports RETRY rather than FAILED. AuthenticateResponse
        // stores the new token on the worker thread before the answer is delivered.
        private fun authenticateHolder(uuid: UUID): Holder =
            Holder.HolderBuilder(REST_METHOD.POST).setName(AUTHENTICATE).setUUID(uuid).setPath(API + AUTHENTICATE)
                .setHeaders(mapOf("Accept" to JSON))
                .setBody("application/x-www-form-urlencoded", authenticateBody())
                .setRetry(true)
                .setResponseMethod(AuthenticateResponse())
                .build()

        /**
         * An account id wins over a driver pin; a pin of -1 is not sent.
         */
        private fun authenticateBody(): String {
            // The version name and the account id are encoded, while the numeric ids go in as they
            // are.
            val body = "RequestVersion=2&MdtVersion=${encode(ApiConfiguration.versionName)}&MdtId=${ApiConfiguration.mdtId}&SystemId=${ApiConfiguration.systemId}"
            // For example, with no account id and pin 1234 the body ends
            // "&SystemId=<id>&DriverPin=1234".
            return when {
                ApiConfiguration.accountID != null -> body + "&AccountID=" + encode(ApiConfiguration.accountID)
                ApiConfiguration.driverPin == -1 -> body
                else -> body + "&DriverPin=" + ApiConfiguration.driverPin
            }
        }

        // The body is {"email":"<email>"} produced by Gson, and the answer is read into
        // AuthoriseObject.
        @JvmStatic
        fun authorise(email: String, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.POST, "Authorise", "authorise", ParseAs(AuthoriseObject::class.java), doAfter,
                body = jsonBody(mapOf("email" to email)))

        // Sends an explicit empty JSON object as the body.
        @JvmStatic
        fun resetPassword(doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.POST, "Reset Password", "resetpassword", ParseAs(AuthoriseObject::class.java), doAfter,
                body = JSON to "{}")

        // retry=false makes a failure report FAILED. With no response method, a success carries a
        // null response.
        @JvmStatic
        fun logout(doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.POST, "Logout", "logout", null, doAfter, body = JSON to "{}", retry = false)

        //endregion

        //region Start-up downloads

        @JvmStatic
        fun getSettings(doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.GET, "Settings", "settings", ParseAs(DriverSettings::class.java), doAfter)

        // Has no DoAfterHolder, so the template reaches the attached listeners.
        @JvmStatic
        fun getReceipt(): UUID = request(REST_METHOD.GET, "Receipt Template", "receipttemplate", ParseAs(ReceiptTemplate::class.java))

        // decodeStream gives null for bytes that are not an image, and the answer is then a
        // SUCCESS with a null response.
        @JvmStatic
        fun getCustomLogo(): UUID = request(REST_METHOD.GET, "Custom Logo", "customlogo", ResponseMethod { response ->
            val bitmap = BitmapFactory.decodeStream(response.body!!.byteStream()) ?: return@ResponseMethod null
            // A null from addCustomLogo also gives a null response rather than a CustomLogoImage.
            DataStore.addCustomLogo(bitmap)?.let { CustomLogoImage(it) }
        })

        // With byId false the path leaves out the id, so -1 never reaches the server.
        @JvmStatic
        fun getVehicleDetails(doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            getVehicleDetails(false, -1, doAfter)

        /**
         * byId asks for the given vehicle, otherwise for the one the driver is logged on to. The
         * answer becomes Configuration.vehicleDetails.
         */
        @JvmStatic
        fun getVehicleDetails(byId: Boolean, vehicleId: Long, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.GET, "Vehicle Details", if (byId) "vehicledetails/$vehicleId" else "vehicledetails", ResponseMethod { response ->
                parse<VehicleDetails>(response).also { Configuration.vehicleDetails = it }
            }, doAfter)

        /**
         * The answer becomes Configuration.driverDetails.
         */
        @JvmStatic
        fun getDriverDetails(doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.GET, "Driver Details", "details", ResponseMethod { response ->
                parse<DriverDetails>(response).also { Configuration.driverDetails = it }
            }, doAfter)

        /**
         * Held messages are answered without a request while their modified date matches the
         * settings; fresh ones are marked updated.
         */
        @JvmStatic
        fun getDriverMessages(): UUID {
            // Created before the post, so the cached answer and the network answer both carry the
            // UUID returned here.
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                val cached = if (DataStore.checkDriverMessagesCache()) DataStore.getFromDriverMessagesCache() else null
                if (cached != null) {
                    // updated is transient and so never stored, so it is set on each answer: false
                    // for a held copy, true after a download.
                    cached.updated = false
                    answer(uuid, "Driver Messages", cached)
                } else {
                    request(REST_METHOD.GET, "Driver Messages", "drivermessages", ResponseMethod { response ->
                        parse<DriverMessages>(response).also { it.updated = true; DataStore.addToDriverMessagesCache(it) }
                    }, uuid = uuid)
                }
            }
            return uuid
        }

        @JvmStatic
        fun getDisclaimer(): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                // A null from the cache read is treated like a miss, and the disclaimer is
                // fetched.
                val cached = if (DataStore.checkDisclaimerCache()) DataStore.getFromDisclaimerCache() else null
                if (cached != null) {
                    cached.updated = false
                    answer(uuid, "Disclaimer", cached)
                } else {
                    request(REST_METHOD.GET, "Disclaimer", "disclaimer", ResponseMethod { response ->
                        parse<Disclaimer>(response).also { it.updated = true; DataStore.addToDisclaimerCache(it) }
                    }, uuid = uuid)
                }
            }
            return uuid
        }

        /**
         * Zones are kept while their company and modified date match the settings; force always
         * asks the server.
         */
        @JvmStatic
        fun getZones(force: Boolean): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                // force skips the cache check, and a successful fetch replaces the held zones.
                val cached = if (!force && DataStore.checkZonesCache()) DataStore.getFromZonesCache() else null
                if (cached != null) {
                    answer(uuid, "Zones", cached)
                } else {
                    request(REST_METHOD.GET, "Zones", "zones", ResponseMethod { response ->
                        parse<Zones>(response).also { DataStore.addToZonesCache(it) }
                    }, uuid = uuid)
                }
            }
            return uuid
        }

        // Parsed through TypeToken into a list of ChargingAreaModel; nothing is cached.
        @JvmStatic
        fun getChargingAreas(): UUID = request(REST_METHOD.GET, "Charging Areas", "chargingareas", ResponseMethod { response ->
            parse<ArrayList<ChargingAreaModel>>(response)
        })

        // The parsing and any side effects belong to CapabilitiesResponse.
        @JvmStatic
        fun getCapabilities(): UUID = request(REST_METHOD.GET, "Capabilities", "capabilities", CapabilitiesResponse())

        //endregion

        //region Jobs

        @JvmStatic
        fun getJobPreview(retry: Boolean): UUID = getJobPreview(retry, false)

        /**
         * A preview fetched within the cache time is answered without a request unless
         * forceRefresh.
         */
        @JvmStatic
        fun getJobPreview(retry: Boolean, forceRefresh: Boolean): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                // The cached list is answered as it is, even if the read returns null.
                if (!forceRefresh && DataStore.checkJobPreviewCache()) {
                    answer(uuid, "Job Preview", DataStore.getFromJobPreviewCache())
                } else {
                    // A fresh preview replaces the cache, so the next call within the cache time
                    // is answered locally.
                    request(REST_METHOD.GET, "Job Preview", "jobpreview", ResponseMethod { response ->
                        parseJobs(response).also { DataStore.addToJobPreviewCache(it) }
                    }, retry = retry, uuid = uuid)
                }
            }
            return uuid
        }

        /**
         * Answers the added, changed and removed preview jobs against the preview held before.
         */
        @JvmStatic
        fun getJobPreviewDifference(retry: Boolean): UUID =
            request(REST_METHOD.GET, "Job Preview", "jobpreview", ResponseMethod { response ->
                val old = DataStore.getFromJobPreviewCache() ?: arrayListOf()
                // The old list is read before it is overwritten here, so the comparison is against
                // the preview held before this answer.
                val jobs = parseJobs(response)
                DataStore.addToJobPreviewCache(jobs)
                // The array holds added, then changed, then removed jobs. For example, old holds
                // bookings 1 and 2, and new holds 2 with other details plus 3. The result is [3],
                // [2 with its new details] and [1]. "Changed" rests on Job's equals.
                arrayOf(
                    ArrayList(jobs.filter { job -> old.none { it.bookingID == job.bookingID } }),
                    ArrayList(jobs.filter { job -> old.any { it.bookingID == job.bookingID && it != job } }),
                    ArrayList(old.filter { job -> jobs.none { it.bookingID == job.bookingID } })
                )
            }, retry = retry)

        // The enum's path is appended; Release on booking 42 posts to jobpreview/42/release.
        @JvmStatic
        fun actionJobPreview(action: JobPreviewAction, bookingId: Long): UUID =
            request(REST_METHOD.POST, "Job Preview Action", "jobpreview/$bookingId/${action.path}", ParseAs(JobAction::class.java),
                body = JSON to "{}")

        /**
         * Answers the server's yes/no paired with the booking id.
         */
        @JvmStatic
        fun sendRejectAssignedJob(bookingId: Long): UUID =
            request(REST_METHOD.POST, "Reject Assigned Job", "jobpreview/$bookingId/reject", ResponseMethod { response ->
                android.util.Pair(response.body!!.string().trim().toBoolean(), bookingId)
            }, body = JSON to "{}")

        @JvmStatic
        fun getJobCodeSearch(jobCode: String, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.GET, "Job Code Search", "jobcodesearch", ResponseMethod { parseJobs(it) }, doAfter,
                query = "code=" + encode(jobCode))

        // No response method, so success carries a null response.
        @JvmStatic
        fun confirmJobCodeBooking(bookingId: String): UUID =
            request(REST_METHOD.POST, "Confirm Job Code Booking", "jobcodesearch/$bookingId/confirm", null, body = JSON to "{}")

        @JvmStatic
        fun getFlightStats(flight: String): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                // The cache is keyed by the flight string as given, while the request path uses
                // its encoded form.
                if (DataStore.checkFlightStatsCache(flight)) {
                    answer(uuid, "Flight Stats", DataStore.getFromFlightStatsCache(flight))
                } else {
                    request(REST_METHOD.GET, "Flight Stats", "flightstats/" + encode(flight), ResponseMethod { response ->
                        parse<FlightStats>(response).also { DataStore.addToFlightStatsCache(flight, it) }
                    }, uuid = uuid)
                }
            }
            return uuid
        }

        @JvmStatic
        fun getVehicleGpsTracks(from: Calendar, to: Calendar, bookingId: Long): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                // Cached by booking id alone; from and to only shape a fetch.
                if (DataStore.checkVehicleGpsTracksCache(bookingId)) {
                    answer(uuid, "Vehicle Tracks", DataStore.getFromVehicleGpsTracksCache(bookingId))
                } else {
                    request(REST_METHOD.GET, "Vehicle Tracks", "vehiclegpstracks", ResponseMethod { response ->
                        val tracks = parse<Array<VehicleGpsTrack>>(response)
                        DataStore.addToVehicleGpsTracksCache(bookingId, tracks)
                        // The answer is read back from the cache after storing, so both paths
                        // deliver the cache's form of the tracks.
                        DataStore.getFromVehicleGpsTracksCache(bookingId)
                    }, query = range(from, to) + "&BookingId=$bookingId", uuid = uuid)
                }
            }
            return uuid
        }

        //endregion

        //region Pre-bookings

        @JvmStatic
        fun getPreBookingBiddingStatus(): UUID =
            request(REST_METHOD.GET, "Pre-booking Bidding Status", "Prebooking/BiddingStatus", ParseAs(PreBookingBiddingStatusObject::class.java))

        /**
         * The ids of every biddable pre-booking; fetch also asks for the details of new ones.
         */
        @JvmStatic
        fun getPreBookingBiddingIds(fetch: Boolean): UUID {
            // A key without zones or dates; it goes into the request body and into the fetch
            // response method, which uses it to file the answer.
            val key = PreBookingBiddingBookingIdsKey()
            // fetch picks the response method that also asks for details; it is never answered
            // from the cache.
            return request(REST_METHOD.POST, "Pre-booking Bidding Ids", "Prebooking/Ids",
                if (fetch) PreBookingBiddingIdsResponse(key) else PreBookingBiddingIdsNoFetchResponse(),
                body = JSON to PreBiddingIdRequest(key).toJsonString())
        }

        /**
         * Held ids are answered without a request unless forceFresh. With autoFetchDetails the
         * answer is the id of the follow-up details request.
         */
        @JvmStatic
        fun getPreBookingBiddingIds(
            pickupZones: Array<Short>?, dropOffZones: Array<Short>?, from: Calendar?, to: Calendar?,
            autoFetchDetails: Boolean, forceFresh: Boolean
        ): UUID {
            // The key is built from the filters up front; heldPreBookings looks up held ids by it,
            // and it goes to the server on a fetch.
            val key = PreBookingBiddingBookingIdsKey(pickupZones, dropOffZones, UtilMethods.formatDate(from), UtilMethods.formatDate(to))
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                val held = heldPreBookings(key)
                if (!forceFresh && held != null) {
                    // With autoFetchDetails the held path calls getPreBookingBiddingDetails with
                    // an empty array. That call posts an answer of (key, empty list), and this
                    // answer's value is that call's UUID. Without it, the held ids are answered as
                    // an array.
                    answer(uuid, "Pre-booking Bidding Ids", if (autoFetchDetails) getPreBookingBiddingDetails(key, arrayOf()) else held.toTypedArray())
                } else {
                    // On a miss or forceFresh, it asks the server under the same UUID, with the
                    // response method chosen by autoFetchDetails.
                    request(REST_METHOD.POST, "Pre-booking Bidding Ids", "Prebooking/Ids",
                        if (autoFetchDetails) PreBookingBiddingIdsResponse(key) else PreBookingBiddingIdsNoFetchResponse(),
                        body = JSON to PreBiddingIdRequest(key).toJsonString(), uuid = uuid)
                }
            }
            return uuid
        }

        private fun heldPreBookings(key: PreBookingBiddingBookingIdsKey) =
            PreBookingBidController.instance.getPreBookingBiddingResponse(key)

        /**
         * Fetches the given bookings' details, stores them with the controller and answers the key
         * with the jobs received.
         */
        @JvmStatic
        fun getPreBookingBiddingDetails(key: PreBookingBiddingBookingIdsKey, bookings: Array<PreBookingBiddingResponse>): UUID {
            val controller = PreBookingBidController.instance
            // An empty selection never reaches the network and is answered with the key and an
            // empty job list.
            if (bookings.isEmpty()) {
                val uuid = UUID.randomUUID()
                // Posted even from the main thread, so the answer arrives only after this UUID has
                // been returned.
                webAPIConnection.postHandler.post { answer(uuid, "Pre-booking Bidding Details", androidx.core.util.Pair(key, listOf<Job>())) }
                return uuid
            }
            return request(REST_METHOD.POST, "Pre-booking Bidding Details", "Prebooking/Details", ResponseMethod { response ->
                val jobs = parseJobs(response)
                // The jobs and the ids for the key reach the controller only after a successful
                // parse, on the worker thread. A failed request leaves the controller as it was.
                controller.addToPreBookingBiddingJobs(jobs)
                controller.setPreBookingBiddingIds(key, bookings.toList())
                androidx.core.util.Pair(key, jobs)
            }, body = JSON to PreBiddingDetailRequest(bookings).toJsonString())
        }

        //endregion

        //region Profile

        @JvmStatic
        fun getDriverImage(callSign: String, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.GET, "Driver Image", "driverimage/" + encode(callSign), ResponseMethod { response ->
                val bitmap: Bitmap? = BitmapFactory.decodeStream(response.body!!.byteStream())
                // A body that is not an image gives a null bitmap, and it is passed to
                // addThumbImage as it is.
                DriverImage(DataStore.addThumbImage(callSign, bitmap))
            }, doAfter)

        /**
         * Sends the picture at uri as the driver's photo and keeps it as the local thumbnail.
         */
        @JvmStatic
        fun uploadDriverImage(uri: Uri, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID {
            val uuid = UUID.randomUUID()
            // Reading the content URI is I/O, so it runs on the pool. A provider that returns no
            // stream yields an empty byte array, and that is uploaded.
            webAPIConnection.executor.execute {
                val bytes = try {
                    webAPIConnection.mainApplication.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
                } catch (e: Exception) {
                    // Reported as FAILED, so the caller is never left waiting for an answer.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    // This holder is built only to carry the error and the DoAfterHolder, so the
                    // failure takes the normal delivery path under the returned UUID.
                    val holder = Holder.HolderBuilder(REST_METHOD.POST).setName("Upload Driver Image").setUUID(uuid).setDoAfter(doAfter).build()
                    holder.errors.add(e)
                    webAPIConnection.postHandler.post { deliver(ResponseObject(uuid, CommandStatus.FAILED, null, holder)) }
                    return@execute
                }
                // Called from a worker thread; request posts to the main handler, so the holder is
                // still built there.
                request(REST_METHOD.POST, "Upload Driver Image", "driverimage", ResponseMethod {
                    // The thumbnail is decoded from the bytes sent, not from the server's answer.
                    // With no driver details loaded, it is stored under an empty call sign.
                    val callSign = Configuration.driverDetails?.callSign ?: ""
                    DriverImage(DataStore.addThumbImage(callSign, BitmapFactory.decodeByteArray(bytes, 0, bytes.size)))
                }, doAfter, body = "image/jpeg" to bytes, uuid = uuid)
            }
            return uuid
        }

        /**
         * Answers the attachment id the server gives the picture.
         */
        @JvmStatic
        fun uploadPicture(data: ByteArray, jobId: Long, fileType: String, fileName: String, doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?): UUID =
            request(REST_METHOD.POST, "Upload Picture", "uploadpicture", ResponseMethod { it.body!!.string().trim().toInt() }, doAfter,
                query = "jobId=$jobId&fileType=" + encode(fileType) + "&fileName=" + encode(fileName),
                body = "application/octet-stream" to data)

        // A ByteArray body, so the request uses the long client timeout.
        @JvmStatic
        fun sendSignatureWithName(bookingId: Long, signature: ByteArray): UUID =
            request(REST_METHOD.POST, "Signature", "signature/$bookingId", null, body = "application/octet-stream" to signature)

        // The update requests serialise themselves through toJsonString; none of these posts has a
        // response method.
        @JvmStatic
        fun sendDriverLicenceUpdateRequest(updates: Array<PendingDetailUpdate>): UUID =
            request(REST_METHOD.POST, "Driver Licence Update", "driverlicenceupdate", null,
                body = JSON to DriverLicenceUpdateRequest(updates).toJsonString())

        // The vehicle id goes in the path, not in the body.
        @JvmStatic
        fun sendVehicleLicenceUpdateRequest(updates: Array<PendingDetailUpdate>, vehicleId: Long): UUID =
            request(REST_METHOD.POST, "Vehicle Licence Update", "vehiclelicenceupdate/$vehicleId", null,
                body = JSON to VehicleLicenceUpdateRequest(updates).toJsonString())

        @JvmStatic
        fun sendDriverSpecUpdateRequest(changes: Array<DriverDetailChange>): UUID =
            request(REST_METHOD.POST, "Driver Details Update", "driverdetailsupdate", null,
                body = JSON to DriverDetailChangeRequest(changes).toJsonString())

        @JvmStatic
        fun sendVehicleSpecUpdateRequest(changes: Array<VehicleDetailChange>): UUID =
            request(REST_METHOD.POST, "Vehicle Details Update", "vehicledetailsupdate", null,
                body = JSON to VehicleDetailChangeRequest(changes).toJsonString())

        // Serialised with Gson through jsonBody.
        @JvmStatic
        fun sendDriverReferral(driverReferral: DriverReferral): UUID =
            request(REST_METHOD.POST, "Driver Referral", "driverreferral", null, body = jsonBody(driverReferral))

        @JvmStatic
        fun getTopDrivers(): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                // A cache hit skips the request; a fetch stores the fresh table before it is
                // delivered.
                if (DataStore.checkTopDriversCache()) {
                    answer(uuid, "Top Drivers", DataStore.getFromTopDriversCache())
                } else {
                    request(REST_METHOD.GET, "Top Drivers", "topdrivers", ResponseMethod { response ->
                        parse<TopDrivers>(response).also { DataStore.addToTopDriversCache(it) }
                    }, uuid = uuid)
                }
            }
            return uuid
        }

        // Read into SumUpAccessToken and delivered to the listeners.
        @JvmStatic
        fun getSumUpToken(): UUID = request(REST_METHOD.GET, "SumUp Token", "sumuptoken", ParseAs(SumUpAccessToken::class.java))

        //endregion

        //region History reports

        /**
         * Answers from the month cache when it holds the range; otherwise asks for the months not
         * held, stores them and answers from the cache.
         */
        private fun history(
            name: String, path: String, from: Calendar, to: Calendar, query: String,
            held: () -> Boolean, required: () -> Array<Calendar>, store: (Response, Calendar, Calendar) -> Unit, read: () -> Any?
        ): UUID {
            val uuid = UUID.randomUUID()
            webAPIConnection.postHandler.post {
                if (held()) {
                    answer(uuid, name, read())
                } else {
                    // required gives the first and last month still missing, as a two-element
                    // array.
                    val needed = required()
                    // An inverted pair means every month is held already.
                    val start = if (needed[0].after(needed[1])) from else needed[0]
                    val end = if (needed[0].after(needed[1])) to else needed[1]
                    // The query is the range followed by the caller's extra parameters, for
                    // example "From=..&To=..&Subject=SELF".
                    request(REST_METHOD.GET, name, path, ResponseMethod { response ->
                        store(response, start, end)
                        // Read after storing, so the answer covers the whole from-to span, merged
                        // from held and fresh months.
                        read()
                    }, query = range(start, end) + query, uuid = uuid)
                }
            }
            return uuid
        }

        // The subject's enum name goes in the query, SELF or AVERAGE.
        @JvmStatic
        fun getJobHourHistory(from: Calendar, to: Calendar, subject: Subject): UUID = history(
            "Job History", "jobhistory/hours", from, to, "&Subject=" + subject.name,
            { DataStore.checkJobHourHistoryCache(from, to, subject) },
            { DataStore.checkJobHourHistoryRequired(from, to, subject) },
            { response, start, end -> DataStore.addToJobHourHistoryCache(parse<ArrayList<JobPeriod>>(response), start, end, subject) },
            { DataStore.getFromJobHourHistoryCache(from, to, subject) })

        // Shares the request, cache and checks of the hour history; only the final read differs,
        // turning hours into days through getJobsDays.
        @JvmStatic
        fun getJobDayHistory(from: Calendar, to: Calendar, subject: Subject): UUID = history(
            "Job History", "jobhistory/hours", from, to, "&Subject=" + subject.name,
            { DataStore.checkJobHourHistoryCache(from, to, subject) },
            { DataStore.checkJobHourHistoryRequired(from, to, subject) },
            { response, start, end -> DataStore.addToJobHourHistoryCache(parse<ArrayList<JobPeriod>>(response), start, end, subject) },
            { DataStore.getJobsDays(DataStore.getFromJobHourHistoryCache(from, to, subject)) })

        // Missed jobs take no extra query parameters.
        @JvmStatic
        fun getMissedJobHourHistory(from: Calendar, to: Calendar): UUID = history(
            "Missed Jobs", "missedjobs/hours", from, to, "",
            { DataStore.checkMissedJobHourHistoryCache(from, to) },
            { DataStore.checkMissedJobHourHistoryRequired(from, to) },
            { response, start, end -> DataStore.addToMissedJobHourHistoryCache(parse<ArrayList<MissedJobPeriod>>(response), start, end) },
            { DataStore.getFromMissedJobHourHistoryCache(from, to) })

        // Same fetch and cache as the missed-job hour history; getMissedJobsDays turns the read
        // into days.
        @JvmStatic
        fun getMissedJobDayHistory(from: Calendar, to: Calendar): UUID = history(
            "Missed Jobs", "missedjobs/hours", from, to, "",
            { DataStore.checkMissedJobHourHistoryCache(from, to) },
            { DataStore.checkMissedJobHourHistoryRequired(from, to) },
            { response, start, end -> DataStore.addToMissedJobHourHistoryCache(parse<ArrayList<MissedJobPeriod>>(response), start, end) },
            { DataStore.getMissedJobsDays(DataStore.getFromMissedJobHourHistoryCache(from, to)) })

        // Both shift readers fetch shifthistory into the same hour cache. They differ in the
        // required-months check and in the final read.
        @JvmStatic
        fun getShiftHourHistory(from: Calendar, to: Calendar): UUID = history(
            "Shift History", "shifthistory", from, to, "",
            { DataStore.checkShiftHistoryCache(from, to) },
            { DataStore.checkShiftHourHistoryRequired(from, to) },
            { response, start, end -> DataStore.addToShiftHourHistoryCache(parse<ArrayList<ShiftItem>>(response), start, end) },
            { DataStore.getFromShiftHourHistoryCache(from, to) })

        // Uses the duration check and the duration read over the same stored shifts.
        @JvmStatic
        fun getShiftDurationHistory(from: Calendar, to: Calendar): UUID = history(
            "Shift History", "shifthistory", from, to, "",
            { DataStore.checkShiftHistoryCache(from, to) },
            { DataStore.checkShiftDurationHistoryRequired(from, to) },
            { response, start, end -> DataStore.addToShiftHourHistoryCache(parse<ArrayList<ShiftItem>>(response), start, end) },
            { DataStore.getFromShiftDurationHistoryCache(from, to) })

        // The busy history is parsed as one Busy object, not a list.
        @JvmStatic
        fun getBusyHourHistory(from: Calendar, to: Calendar): UUID = history(
            "Busy History", "busyhistory", from, to, "",
            { DataStore.checkBusyHourHistoryCache(from, to) },
            { DataStore.checkBusyHourHistoryRequired(from, to) },
            { response, start, end -> DataStore.addToBusyHourHistoryCache(parse<Busy>(response), start, end) },
            { DataStore.getFromBusyHourHistoryCache(from, to) })

        //endregion
    }

    /**
     * Sends the holder's request, failing over to the next web address on a connection error and
     * authenticating once again on a 401. Runs on the background pool.
     */
    private fun execute(holder: Holder): ResponseObject {
        // Cleared so a resent holder reports only the errors of this attempt.
        holder.errors.clear()
        if (!UtilMethods.isConnectedToTheInternet(mainApplication)) {
            // Offline is marked on the holder, so callers can tell it from a server failure. The
            // status is RETRY or FAILED according to isRetry.
            holder.setHasInternet(false)
            return failed(holder)
        }
        holder.setHasInternet(true)

        // Allows at most one re-authentication per execute, so a lasting 401 cannot loop forever.
        var reAuthenticated = false
        while (true) {
            // Read on every pass, so after setWebAddressFailed the next pass uses whatever address
            // ApiConfiguration now gives.
            val address = ApiConfiguration.webAddress
            if (address == null) {
                holder.errors.add(IOException("No web address"))
                return failed(holder)
            }

            val response = try {
                // Blocking call on the worker thread; the client's timeout depends on the body
                // type.
                client(holder).newCall(buildRequest(holder, address)).execute()
            } catch (e: IOException) {
                holder.errors.add(e)
                // Move on to the next address until every one has failed.
                if (!ApiConfiguration.setWebAddressFailed(address)) continue
                return failed(holder)
            }

            // use closes the response on every exit, including the null that ends the block and
            // starts the loop again.
            response.use {
                // The Authenticate request itself never triggers this, which keeps reAuthenticate
                // from calling itself.
                if (response.code == 401 && holder.name != AUTHENTICATE && !reAuthenticated) {
                    reAuthenticated = true
                    // On success the loop sends the request again with the new token. If
                    // authenticating fails, the 401 drops through and is reported as a failure,
                    // for example "401 Unauthorized".
                    if (reAuthenticate()) return@use null
                }
                if (!response.isSuccessful) {
                    holder.errors.add(IOException("${response.code} ${response.message}"))
                    return failed(holder)
                }
                return try {
                    // With no response method the response is null and the status is still
                    // SUCCESS. The response method runs here, on the worker thread.
                    ResponseObject(holder.uuid, CommandStatus.SUCCESS, holder.responseMethod?.doAfter(response), holder)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    holder.errors.add(e)
                    // A parse or I/O error inside the response method gives RETRY or FAILED, like
                    // a network error.
                    failed(holder)
                }
            }
        }
    }

    /**
     * Asks for a new session token; true when one was given.
     */
    private fun reAuthenticate(): Boolean {
        // Runs synchronously on the same worker thread; its result is never delivered to listeners
        // or DoAfterHolders.
        val result = execute(authenticateHolder(UUID.randomUUID()))
        // True only for a successful call whose parsed reply has error 0; AuthenticateResponse has
        // already stored the token by then.
        return result.isSuccess && (result.response as? AuthenticationResponse)?.error == 0
    }

    /**
     * RETRY when the holder allows retries, otherwise FAILED; the response is always null.
     */
    private fun failed(holder: Holder) =
        ResponseObject(holder.uuid, if (holder.isRetry) CommandStatus.RETRY else CommandStatus.FAILED, null, holder)

    /**
     * ByteArray bodies, such as images, pictures and signatures, get the long timeout, and all
     * others the short one.
     */
    private fun client(holder: Holder): OkHttpClient =
        HttpClientBuilder.getClient(if (holder.body is ByteArray) HttpClientBuilder.TIMEOUT.LONG else HttpClientBuilder.TIMEOUT.SHORT)

    private fun buildRequest(holder: Holder, address: ApiConfiguration.WebApiAddress): Request {
        // The query is added after "?" only when present; the path already starts with the API
        // prefix.
        val url = address.toString() + holder.path + (holder.query?.let { "?$it" } ?: "")
        val builder = Request.Builder().url(url)
        for ((key, value) in holder.headers) builder.header(key, value)
        // The token is read at send time, so a resend after re-authentication carries the new one.
        if (holder.name != AUTHENTICATE) ApiConfiguration.webApiToken?.let { builder.header(SESSION_HEADER, it) }
        val body: RequestBody? = holder.body?.let { content ->
            val mediaType = (holder.mediaType ?: JSON).toMediaType()
            when (content) {
                is ByteArray -> content.toRequestBody(mediaType)
                else -> content.toString().toRequestBody(mediaType)
            }
        }
        // OkHttp refuses a body on GET and requires one on POST and PUT. GET and DELETE are
        // therefore sent without one, and other methods get an empty body.
        builder.method(holder.method.name, body ?: if (holder.method == REST_METHOD.GET || holder.method == REST_METHOD.DELETE) null else ByteArray(0).toRequestBody())
        return builder.build()
    }

    /**
     * Parses the answer of Authenticate and takes the session it gives.
     */
    private class AuthenticateResponse : ResponseMethod {
        /**
         * Runs on the worker thread as the response method of every Authenticate request.
         */
        override fun doAfter(response: Response): AuthenticationResponse {
            val authentication = json.decodeFromString(AuthenticationResponse.serializer(), response.body!!.string())
            // The token and versions change only when error is 0; any other reply is returned
            // untouched for the caller to inspect.
            if (authentication.error == 0) {
                ApiConfiguration.webApiToken = authentication.token
                ApiConfiguration.webApiVersion = authentication.apiVersion
                ApiConfiguration.ghostVersion = authentication.ghostVersion
            }
            return authentication
        }
    }

    /**
     * Parses into a plain runtime Class, without generics; generic types go through parse and
     * TypeToken.
     */
    private class ParseAs(private val type: Class<*>) : ResponseMethod {
        override fun doAfter(response: Response): Any? = webAPIConnection.gson.fromJson(response.body!!.string(), type)
    }

    /**
     * A fun interface, so callers can write ResponseMethod { response -> ... }.
     */
    fun interface ResponseMethod {
        /**
         * Turns a successful answer into the ResponseObject's response. Runs off the main thread.
         */
        @Throws(IOException::class)
        fun doAfter(response: Response): Any?
    }

    /**
     * Listeners see only responses that have no DoAfterHolder, and are called on the main thread.
     */
    interface CommandListener {
        /**
         * @return true if the response was handled and can be discarded.
         */
        fun doAfter(responseObject: ResponseObject): Boolean
    }

    /**
     * RETRY is given only by failed for holders built with retry set.
     */
    enum class CommandStatus {
        SUCCESS, FAILED, RETRY
    }

    /**
     * The constant's name is passed to OkHttp as the HTTP method string.
     */
    enum class REST_METHOD {
        GET, POST, PUT, DELETE
    }

    /**
     * The enum name is sent as the Subject query value.
     */
    enum class Subject {
        SELF, AVERAGE
    }

    /**
     * path is appended to jobpreview/<bookingId>/ by actionJobPreview.
     */
    enum class JobPreviewAction(val path: String) {
        Release("release")
    }

    /**
     * One request: how to send it, how to read its answer and where the answer goes. errors
     * collects what went wrong on the last attempt.
     */
    class Holder private constructor(
        val method: REST_METHOD,
        val name: String,
        var uuid: UUID?,
        val path: String,
        val query: String?,
        val headers: Map<String, String>,
        val mediaType: String?,
        val body: Any?,
        val isRetry: Boolean,
        val responseMethod: ResponseMethod?,
        val doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?
    ) {
        /**
         * True by default; execute sets it on every call before going any further.
         */
        private var hasInternet = true
        var isRetried = false
        /**
         * ResponseObject.errors exposes this same list, so errors added during execute are visible
         * to whoever receives the answer.
         */
        val errors = ArrayList<Exception>()

        fun hasInternet() = hasInternet

        fun setHasInternet(hasInternet: Boolean) {
            this.hasInternet = hasInternet
        }

        /**
         * Defaults: empty name and path, no headers, and retry off. Holders built by answer keep
         * the empty path because they are never sent.
         */
        class HolderBuilder(private val method: REST_METHOD) {
            private var name = ""
            private var uuid: UUID? = null
            private var path = ""
            private var query: String? = null
            private var headers: Map<String, String> = emptyMap()
            private var mediaType: String? = null
            private var body: Any? = null
            private var retry = false
            private var responseMethod: ResponseMethod? = null
            private var doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>? = null

            fun setName(name: String) = apply { this.name = name }
            fun setUUID(uuid: UUID?) = apply { this.uuid = uuid }
            fun setPath(path: String) = apply { this.path = path }
            fun setQuery(query: String) = apply { this.query = query }
            fun setHeaders(headers: Map<String, String>) = apply { this.headers = headers }
            /**
             * The media type and body are always set together, so a holder with a body always has
             * a media type.
             */
            fun setBody(mediaType: String, body: Any) = apply { this.mediaType = mediaType; this.body = body }
            fun setRetry(retry: Boolean) = apply { this.retry = retry }
            fun setResponseMethod(responseMethod: ResponseMethod?) = apply { this.responseMethod = responseMethod }
            fun setDoAfter(doAfter: MainNetworkViewModel.DoAfterHolder<ResponseObject>?) = apply { this.doAfter = doAfter }

            fun build() = Holder(method, name, uuid, path, query, headers, mediaType, body, retry, responseMethod, doAfter)
        }
    }

    /**
     * Either built by execute, send or answer, or handed to the listeners; it carries the parsed
     * value and its holder.
     */
    class ResponseObject(
        private var id: UUID?,
        private val status: CommandStatus,
        val response: Any?,
        val holder: Holder?
    ) : MainNetworkViewModel.BaseResponse() {

        override fun getUuid(): UUID? = id

        /**
         * Keeps the holder's id in step with the response's.
         */
        override fun setUuid(uuid: UUID?) {
            // Changing the id also changes the holder's uuid, so both stay matched.
            id = uuid
            holder?.uuid = uuid
        }

        /**
         * null only when no holder is attached.
         */
        val errors: ArrayList<Exception>?
            get() = holder?.errors

        override fun isSuccess() = status == CommandStatus.SUCCESS

        override fun isRetry() = status == CommandStatus.RETRY

        /**
         * Every ResponseObject is final, so it is never loading or cancelled.
         */
        override fun isLoading() = false

        override fun isCancelled() = false
    }

    sealed class WebApiResult {
        data class Success(val data: Any?) : WebApiResult()
    }

    //region Models

    class AuthoriseObject(
        @SerializedName("success") val isSuccess: Boolean = false,
        val error: String? = null
    )

    class ReceiptTemplate(val template: String? = null, val logo: ByteArray? = null)

    class CustomLogoImage(val uri: Uri)

    class DriverImage(val imageUri: Uri?)

    /**
     * All parameters have defaults, so Kotlin gives a no-argument constructor and Gson keeps these
     * defaults for missing JSON fields.
     */
    class Disclaimer(val text: String? = null, private val showEveryTime: Boolean = false) : Serializable {
        /**
         * Transient, so Java serialisation and Gson both skip it; the flag is set again on each
         * answer.
         */
        @Transient
        var updated = false

        fun isUpdated() = updated

        fun showEveryTime() = showEveryTime

        fun isEmpty() = text.isNullOrEmpty()
    }

    class DriverMessages(val messages: ArrayList<RalvirexDriverMessage>? = null) : Serializable {
        @Transient
        var updated = false

        fun isUpdated() = updated

        /**
         * True for an empty list too; only a missing list gives false.
         */
        fun hasMessages() = messages != null
    }

    class Point(val x: Int = 0, val y: Int = 0) : Serializable {
        /**
         * Equal by coordinates; the hash agrees, so (2, 3) hashes to 31*2+3 = 65.
         */
        override fun equals(other: Any?) = other is Point && other.x == x && other.y == y

        override fun hashCode() = 31 * x + y
    }

    class Zone(val number: Short = 0, val name: String? = null, val points: ArrayList<Point> = arrayListOf()) : Serializable

    /**
     * The zone file: zones with their boundary points (milli-arc-seconds); zones numbered from
     * displayed on are special.
     */
    class Zones(val displayed: Short = 0, val zones: List<Zone> = listOf()) : Serializable {
        /**
         * Built afresh on every read; changing the returned list does not affect zones.
         */
        val ralvirexZones: ArrayList<RalvirexZone>
            get() = zones.mapTo(ArrayList()) { zone ->
                RalvirexZone().apply {
                    ZoneId = zone.number
                    Name = zone.name
                }
            }

        /**
         * Each zone's points become a polygon in list order, with y taken as latitude and x as
         * longitude.
         */
        val points: ArrayList<RalvirexZonePolygon>
            get() = zones.mapTo(ArrayList()) { zone ->
                RalvirexZonePolygon().apply {
                    ZoneId = zone.number
                    zone.points.forEachIndexed { index, point ->
                        Points.add(RalvirexZonePolygon.ZonePoint().apply {
                            // The index is cut to a byte, so indexes above 127 wrap; index 128
                            // becomes -128.
                            Id = index.toByte()
                            Latitude = point.y
                            Longitude = point.x
                        })
                    }
                }
            }
    }

    class CoordinateModel(val latitude: Int = 0, val longitude: Int = 0)

    /**
     * The centre and radius or the boundary points describe one charging area; any field missing
     * from the JSON keeps its default.
     */
    class ChargingAreaModel(
        val id: Long = 0,
        val centre: CoordinateModel? = null,
        val radius: Long = 0,
        val boundary: Array<CoordinateModel>? = null
    )

    class Comments(val comment1: String? = null, val comment2: String? = null, val comment3: String? = null) : Serializable

    class RalvirexAddress(val address: String? = null, val zone: Short? = null, val latitude: Int = 0, val longitude: Int = 0) : Serializable

    class DestinationModeSettings(
        val addresses: Array<RalvirexAddress>? = null,
        val isOnlyHomeAddress: Boolean = false,
        val sessionLimit: Int = 0,
        val sessionsUsed: Int = 0
    ) : Serializable

    /**
     * Parsed from busyhistory as a single object and stored by month through DataStore.
     */
    class Busy(val busyLevel: Float? = null, val metric: Int = 0, val data: List<BusyPeriod> = listOf())

    class VehicleGpsTrack(val latitude: Int = 0, val longitude: Int = 0)

    class TopDriver(val callsign: String = "", val forename: String? = null, val surname: String? = null, val rating: Float = 0f)

    /**
     * The star counts and the list of top drivers come from one topdrivers answer that DataStore
     * caches.
     */
    class TopDrivers(
        val rank: Int = 0,
        val rating: Float = 0f,
        val fiveStar: Int = 0,
        val fourStar: Int = 0,
        val threeStar: Int = 0,
        val twoStar: Int = 0,
        val oneStar: Int = 0,
        val totalStarRatings: Int = 0,
        val topDrivers: ArrayList<TopDriver> = arrayListOf()
    )

    /**
     * Read as is from sumuptoken; nothing here checks expires.
     */
    class SumUpAccessToken(val accessToken: String? = null, val expires: Int = 0)

    class PreBookingBiddingStatusObject(val remainingPenaltySeconds: Int = 0)

    //endregion
}
