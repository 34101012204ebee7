package com.ralvirex.driverapp.businesslogic.testing

import android.os.Looper
import androidx.startup.AppInitializer
import org.robolectric.RuntimeEnvironment
import com.ralvirex.driverapp.businesslogic.autoplot.AutoPlotHandler
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient
import com.ralvirex.driverapp.businesslogic.emergency.EmergencyController
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import kotlinx.coroutines.runBlocking
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.storage.SharedPreferencesInitializer
import com.ralvirex.driverservice.IKmpService
import com.ralvirex.driverservice.MessageRepeatedResponse
import java.lang.reflect.Proxy
import java.util.Collections
import org.robolectric.Shadows.shadowOf

/**
 * What the business core needs around it in a test: the storage initializer androidx.startup runs,
 * an activated device with system/MDT ids, and a driver service (IKmpService) that records the calls
 * the core makes and answers the few the core reads.
 */
object CoreTestSupport {
    /** The zone the driver service finds a point in. */
    var zone: Short = 0
    val kmpCalls: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(mutableListOf())

    fun start(systemId: Int = 0x0102, mdtId: Int = 0x0304) {
        AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(SharedPreferencesInitializer::class.java)
        ApiConfiguration.systemId = systemId
        ApiConfiguration.mdtId = mdtId
        ApiConfiguration.terminalUniqueIdBytes = byteArrayOf(0x11, 0x22, 0x33, 0x44)
        DeviceSecurityController.deviceSecurity.apply {
            requiredProgramId = 1
            isActivated = true
        }
        kmpCalls.clear()
        zone = 0
        XamarinController.setUp(kmpService())
        freshLink()
    }

    /** The core's objects outlive a test: put the data channel back as a new process has it. */
    private fun freshLink() = runBlocking {
        AutoPlotHandler.stop()
        EmergencyController.cancelRetryEmergency()
        SocketClient.checkNakJob?.cancel()
        while (SocketClient.messageQueueFlow.popSilently() != null) { /* drop what an earlier test left queued */ }
        SocketClient.currentMessage = null
        SocketClient.retryCount = 0
        SocketClient.waitingForPingAck = false
        SocketClient.listeningTimeout = 15000L
        SocketClient.awaitingAckFlow.emit(false)
        SocketActivationController.handleResponse(2) // "unavailable": not activated yet
        ApiConfiguration.replaceAllDataAddresses(emptyList())
    }

    private fun kmpService(): IKmpService =
        Proxy.newProxyInstance(IKmpService::class.java.classLoader, arrayOf(IKmpService::class.java)) { _, method, args ->
            kmpCalls.add(method.name to (args?.toList() ?: emptyList()))
            when (method.name) {
                "getServiceReady" -> true
                "buildControlByte" -> (if (args!![0] as Boolean) 0x01 else 0x00).toByte()
                "getXamarinVersionString" -> "1.2.3"
                "checkMessageIsRepeated" -> MessageRepeatedResponse()
                "getZoneContainingPoint" -> zone
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Integer.TYPE -> 0
                    java.lang.Short.TYPE -> 0.toShort()
                    java.lang.Byte.TYPE -> 0.toByte()
                    java.lang.Long.TYPE -> 0L
                    java.lang.Double.TYPE -> 0.0
                    java.lang.Float.TYPE -> 0f
                    String::class.java -> ""
                    else -> null
                }
            }
        } as IKmpService

    /** Runs the main looper (where the core posts its callbacks) until [done] holds. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }
}
