/*
 * Provides the app's network plumbing. There is a connectivity check, a single-thread NETWORK
 * dispatcher, and UDP socket creation on a shared selector. KtorApiClient also holds three HTTP
 * clients, one picked per request by its auth type. A request flows from sendRequest or
 * sendAuthRequest into makeNetworkCall, which loops over makeRequest and checkRetry. makeRequest
 * builds the URL and sends by HTTP method. Ghost requests step through ApiConfiguration's web
 * addresses on I/O failure and signal webApiUnreachableSharedFlow when none are left. Failures
 * come back as ApiResponse.Error, never as exceptions, except coroutine cancellation.
 */
package com.ralvirex.driverapp.businesslogic.base.services

import android.content.Context
import android.net.ConnectivityManager
import com.bugsee.library.Bugsee
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.RetryController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder.RestMethod
import com.ralvirex.driverapp.businesslogic.base.models.RequestMediaType
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.randomUUID
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.timeout
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ConnectedDatagramSocket
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.serialization.kotlinx.json.json
import io.ktor.serialization.kotlinx.xml.xml
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

private const val TAG = "SocketClient"

/**
 * Lazy, so the selector and its IO-dispatcher work start only when the first socket is opened, and
 * every later socket reuses it.
 */
private val socketSelectorManager: SelectorManager by lazy { SelectorManager(Dispatchers.IO) }

var context: Context? = null

/**
 * One worker thread named NETWORK. Coroutines on the NETWORK dispatcher are confined to it, but
 * they still interleave at suspension points.
 */
@JvmField
val newFixedThreadPool: ExecutorService = Executors.newFixedThreadPool(1) {
    Thread(it, "NETWORK")
}
@JvmField
val NETWORK: CoroutineDispatcher = newFixedThreadPool.asCoroutineDispatcher()

fun isConnectedToTheInternet(): Boolean {
    val connectivityManager: ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    // Without a connectivity manager the connection is assumed to be available
    if (connectivityManager == null) return true

    val activeNetworkInfo = connectivityManager.activeNetworkInfo

    // Having a connectivity manager but no active network counts as offline.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun getNETWORK() = NETWORK

/**
 * Adds an XML converter for text/xml responses and bodies alongside whatever content negotiation
 * the client config already set.
 */
fun HttpClientConfig<*>.installCustomClients() {
    install(ContentNegotiation) {
        xml(contentType = ContentType.Text.Xml)
    }
}

fun HttpClient.setLogger() {
    Bugsee.addNetworkLoggingToKtorHttpClient(this)
}

/**
 * Returns null both for a missing endpoint and for any failure to connect. The failure is only
 * logged, so callers must handle null.
 */
suspend fun getSocket(endpoint: ApiConfiguration.DataChannelAddress?): ConnectedDatagramSocket? {
    if (endpoint == null) return null

    var socket: ConnectedDatagramSocket? = null

    try {
        // All calls share one SelectorManager on Dispatchers.IO.
        socket = aSocket(socketSelectorManager)
            .udp()
            .connect(InetSocketAddress(endpoint.host, endpoint.port)) {
                // Both socket buffers are set to 8 KiB (8 * 1024 = 8192 bytes).
                receiveBufferSize = 8 * 1024
                sendBufferSize = 8 * 1024
                broadcast
            }

        AnalyticsController.log(TAG, "socket details: ${socket.remoteAddress}")
    }
    catch (e: Exception) {
        AnalyticsController.log(
            TAG,
            "createSocket: failed to create socket $endpoint -> $e"
        )
    }

    return socket
}

object KtorApiClient {

    @OptIn(ExperimentalSerializationApi::class, ExperimentalStdlibApi::class)
    internal fun HttpClientConfig<*>.makeCommonHttp() {
        install(Logging) {
            level = LogLevel.ALL
        }
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                explicitNulls = false
            })
        }
        install(DefaultRequest, DefaultRequestConfig)
        install(HttpTimeout, HttpTimeoutConfig)
        install(ResponseObserver, ResponseLoggingConfig)
        install(WebSockets)

        installCustomClients()
    }

    val TAG = KtorApiClient::class.simpleName ?: "KtorClient"

    @JvmStatic
    val webApiUnreachableSharedFlow = MutableSharedFlow<Unit>()

    /**
     * Built once when the object is first used. Each client gets network logging, and
     * makeNetworkCall picks GHOST, CLOVER or the common client from the request's auth type.
     */
    private val cloverClient = HttpClient(CloverClientConfig).apply { setLogger() }
    private val commonClient = HttpClient(CommonClientConfig).apply { setLogger() }
    private val ghostClient = HttpClient(GhostClientConfig).apply { setLogger() }

    @OptIn(ExperimentalSerializationApi::class, ExperimentalStdlibApi::class)
    suspend inline fun <reified T : Any?> sendRequest(
        requestHolder: RequestHolder<T>,
        url: ApiConfiguration.WebApiAddress? = null
    ): ApiResponse<T> {
        return withContext(NETWORK) {
            makeNetworkCall(requestHolder, url) {
                it.body()
            }
        }
    }

    @OptIn(ExperimentalSerializationApi::class, ExperimentalStdlibApi::class)
    suspend inline fun <reified T : Any?> sendAuthRequest(
        requestHolder: RequestHolder<T>,
        url: ApiConfiguration.WebApiAddress? = null
    ): ApiResponse<T> {
        return makeNetworkCall(requestHolder, url) {
            it.body()
        }
    }


    @OptIn(ExperimentalSerializationApi::class, ExperimentalStdlibApi::class)
    suspend fun <T : Any?> makeNetworkCall(
        requestHolder: RequestHolder<T>,
        apiAddress: ApiConfiguration.WebApiAddress?,
        getBody: suspend (HttpResponse) -> T
    ): ApiResponse<T> {
        // Ghost requests ignore the apiAddress argument and always target ApiConfiguration.webAddress, so
        // the address can be switched after a failure.
        val reAuth = requestHolder.authType == RequestReAuthType.GHOST
        // For example, a GHOST request passed address X still goes to ApiConfiguration.webAddress,
        // and any other auth type uses X, even if it is null.
        val address = when {
            reAuth -> ApiConfiguration.webAddress
            else -> apiAddress
        }
        val client = when (requestHolder.authType) {
            RequestReAuthType.GHOST -> ghostClient
            RequestReAuthType.CLOVER -> cloverClient
            else -> commonClient
        }

        // Repeats the request until checkRetry hands back a final response.
        while (true) {
            checkRetry(
                requestHolder, makeRequest(
                    requestHolder, client, address, reAuth, getBody
                )
            )?.let {
                return it
            }
        }
    }

    // Returns null when the request should be sent again.
    private suspend fun <T> checkRetry(
        requestHolder: RequestHolder<T>,
        response: ApiResponse<T>
    ): ApiResponse<T>? {
        if (requestHolder.retry && response is ApiResponse.Error) {
            val key = randomUUID()
            RetryController.requestsSharedFlow.emit(key to requestHolder.name)
            // Suspends until RetryController invokes the cached callback for this key. Nothing
            // else resumes it, so the request stays parked until that answer arrives.
            val result = suspendCoroutine<Boolean> { cont ->
                RetryController.addToCache(key) {
                    cont.resumeWith(it)
                }
            }

            // true means send again, so makeNetworkCall loops, and false ends with an error
            // response.
            if (result) {
                return null
            }

            return ApiResponse.Error("Stopped retrying")
        }

        return response
    }

    private suspend fun <T> makeRequest(
        requestHolder: RequestHolder<T>,
        client: HttpClient,
        address: ApiConfiguration.WebApiAddress?,
        reAuth: Boolean,
        getBody: suspend (HttpResponse) -> T
    ): ApiResponse<T> {
        return try {
            // The offline check runs on every attempt, so with retry enabled each loop re-checks
            // connectivity before sending.
            if (!isConnectedToTheInternet())
                ApiResponse.Error("No internet connection")
            else if (address == null) {
                if (reAuth) {
                    // With no address left for a ghost request, listeners are told the web API is
                    // unreachable before the error is returned.
                    webApiUnreachableSharedFlow.emit(Unit)

                    ApiResponse.Error("No active url")
                } else {
                    ApiResponse.Error("No provided url")
                }
            } else {
                val baseUrl: Url = Url(
                    URLBuilder(
                        protocol = URLProtocol.createOrDefault(address.scheme.value),
                        address.host,
                        address.port,
                        pathSegments = requestHolder.path.let {
                            it.ifBlank {
                                null
                            }
                        }?.split("/") ?: listOf()
                    )
                )

                httpCall(requestHolder, client, baseUrl).run {
                    if (reAuth) {
                        // Any HTTP response, even an error status, proves the address is
                        // reachable, so the failure record is reset.
                        ApiConfiguration.resetFailedWebAddress()
                    }

                    when {
                        status.isSuccess() -> {
                            ApiResponse.Success(getBody(this), headers)
                        }

                        // A 400 is treated as success when the request expects it. The body is
                        // decoded as T, but response headers are not passed on.
                        requestHolder.expectBadRequest && status == HttpStatusCode.BadRequest -> {
                            ApiResponse.Success(getBody(this))
                        }

                        else -> ApiResponse.Error(status.description, status.value)
                    }
                }
            }
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation is not turned into an error response.
            if (e is CancellationException) throw e
            // On an I/O failure of the ghost request, move on to the next web address until all have failed.
            if (reAuth && e is IOException) {
                // Marks this address failed. While the limit is not reached, the request is resent
                // to the address ApiConfiguration now reports, recursively, with each level
                // catching its own failure.
                val isRetryExceed = ApiConfiguration.setWebAddressFailed(address)
                if (!isRetryExceed) {
                    return makeRequest(requestHolder, client, ApiConfiguration.webAddress, reAuth, getBody)
                }

                webApiUnreachableSharedFlow.emit(Unit)
            } else {
                AnalyticsController.log("KtorApiClient", "exception occurred -> ${e.message}")
            }

            // Also reached when decoding the body fails, since getBody runs inside this try.
            ApiResponse.Error("exception occurred ${e.message}")
        }
    }

    private suspend fun <T> httpCall(
        requestHolder: RequestHolder<T>,
        client: HttpClient,
        url: Url
    ): HttpResponse {
        // Only GET gets query parameters. POST, PUT and DELETE get a media type and the holder's
        // body instead.
        return when (requestHolder.method) {
            RestMethod.GET -> client.get(url) {
                setRequest(requestHolder)
                setQuery(requestHolder)
            }

            RestMethod.POST -> client.post(url) {
                setRequest(requestHolder)
                setMediaType(requestHolder)
                setBody(requestHolder.body)
            }

            RestMethod.PUT -> client.put(url) {
                setRequest(requestHolder)
                setMediaType(requestHolder)
                setBody(requestHolder.body)
            }

            RestMethod.DELETE -> client.delete(url) {
                setRequest(requestHolder)
                setMediaType(requestHolder)
                setBody(requestHolder.body)
            }
        }
    }

    private fun <T> HttpRequestBuilder.setRequest(requestHolder: RequestHolder<T>) {
        setHeaders(requestHolder)

        setTimeOut(requestHolder)
    }

    private fun <T> HttpRequestBuilder.setQuery(requestHolder: RequestHolder<T>) {
        // Applies the URL string from KtorApiClientSetQuery to this request.
        url(KtorApiClientSetQuery(requestHolder))
    }

    private fun <T> HttpRequestBuilder.setTimeOut(requestHolder: RequestHolder<T>) {
        // A per-request timeout is set only when the holder has one. Otherwise the client-wide
        // timeout setting applies.
        requestHolder.timeout?.toLong()?.let {
            timeout {
                requestTimeoutMillis = it
            }
        }
    }

    private fun <T> HttpRequestBuilder.setMediaType(requestHolder: RequestHolder<T>) {
        // Other media types leave Content-Type unset.
        when (requestHolder.mediaType) {
            RequestMediaType.URL_ENCODED -> ContentType.Application.FormUrlEncoded
            RequestMediaType.JSON -> ContentType.Application.Json
            else -> null
        }?.also { contentType ->
            contentType(contentType)
        }
    }

    private fun <T> HttpRequestBuilder.setHeaders(requestHolder: RequestHolder<T>) {
        requestHolder.headers.forEach { entry ->
            if (headers.names().none { key ->
                    entry.key == key
                }) {
                headers.append(entry.key, entry.value)
            }
        }

        // Accept falls back to the holder's serverMediaType only when no Accept header was set
        // above.
        if (headers.names().none { it == HttpHeaders.Accept }) {
            headers.append(HttpHeaders.Accept, requestHolder.serverMediaType)
        }
    }
}
