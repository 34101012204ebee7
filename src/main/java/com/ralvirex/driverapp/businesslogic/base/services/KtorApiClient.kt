package com.ralvirex.driverapp.businesslogic.base.services

import android.content.Context
import android.net.ConnectivityManager
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.bugsee.library.Bugsee
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.ConnectedDatagramSocket
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.serialization.kotlinx.xml.xml
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

private const val TAG = "SocketClient"

var context: Context? = null

/**
 * One thread named NETWORK, so work on this dispatcher runs one task at a time, in order.
 */
@JvmField
val newFixedThreadPool: ExecutorService = Executors.newFixedThreadPool(1) {
    Thread(it, "NETWORK")
}
private val NETWORK: CoroutineDispatcher = newFixedThreadPool.asCoroutineDispatcher()

fun isConnectedToTheInternet(): Boolean {
    val connectivityManager: ConnectivityManager? =
        context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    // Without a connectivity manager the connection is assumed to be available
    if (connectivityManager == null) return true

    val activeNetworkInfo = connectivityManager.activeNetworkInfo

    // A null active network means no default network is up.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun getNETWORK() = NETWORK

fun HttpClientConfig<*>.installCustomClients() {
    install(ContentNegotiation) {
        // Registers XML (de)serialisation for text/xml bodies.
        xml(contentType = ContentType.Text.Xml)
    }
}

fun HttpClient.setLogger() {
    Bugsee.addNetworkLoggingToKtorHttpClient(this)
}

/**
 * Returns null if the endpoint is null or the socket can't be created; the failure is only logged,
 * never thrown.
 */
suspend fun getSocket(endpoint: ApiConfiguration.DataChannelAddress?): ConnectedDatagramSocket? {
    if (endpoint == null) return null

    var socket: ConnectedDatagramSocket? = null

    try {
        // Each call creates its own SelectorManager on Dispatchers.IO.
        socket = aSocket(SelectorManager(Dispatchers.IO))
            .udp()
            .connect(InetSocketAddress(endpoint.host, endpoint.port)) {
                // 8 * 1024 = 8192-byte receive and send buffers.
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
