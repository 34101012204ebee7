package com.ralvirex.driverapp

import android.content.pm.ProviderInfo
import android.provider.Settings
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.ralvirex.driverapp.businesslogic.base.controllers.CommandsAckController
import com.ralvirex.driverapp.businesslogic.base.services.AwaitResponseManager
import com.ralvirex.driverapp.businesslogic.formrequest.controllers.FormRequestController
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController
import com.ralvirex.driverapp.businesslogic.udp.controllers.SocketActivationController
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow
import com.ralvirex.driverapp.controllers.CommandStatusController
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.controllers.LicencesController
import com.ralvirex.driverapp.services.WebAPIConnection
import com.mikepenz.iconics.IconicsContentProvider
import kotlinx.coroutines.Job
import org.koin.core.context.stopKoin
import org.robolectric.TestLifecycleApplication
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Method

/**
 * The manifest's MainApplication as the tests run it (robolectric.properties). A device has an ANDROID_ID,
 * which Robolectric leaves unset, so it gives one, and its media player reads a sound's length (one second
 * here) where Robolectric's knows none; as a device does, it first creates the manifest's
 * androidx.startup provider, whose initializers run before Application.onCreate, and the provider that
 * iconics-core's manifest merges in (it gives Iconics its context), and it has an AndroidKeyStore (a new, empty one);
 * Robolectric makes a new Application for each test in one process, so after each test it stops the Koin
 * context that MainApplication starts once per process, empties the preferences and the device security the
 * app holds for the process, the command awaiting its ack (in the data channel's client and the
 * await manager), the last ack, Connection's collectors of the process's flows and the taxi's state, and drops the Mono stand-in's service, which a device's process would lose with it (Robolectric runs the @Resetter only of its own shadows); a later app's new web API connection gets the licences and follow-on booking controllers, which attach themselves once per process.
 */
class TestMainApplication : MainApplication(), TestLifecycleApplication {

    override fun onCreate() {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "5f3c0de1a2b4c6d8")
        InitializationProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.androidx-startup" })
        // Firebase Sessions binds its service at start; a device answers the bind with the service's binder.
        stubs.mono.ServiceHost.provide(this, com.google.firebase.sessions.SessionLifecycleService::class.java)
        IconicsContentProvider().attachInfo(this, ProviderInfo().apply { authority = "$packageName.iconics.core.provider" })
        // A device keeps its app keys in the AndroidKeyStore provider, which the JVM lacks.
        stubs.device.AndroidKeyStoreProvider.install()
        // The last ack is the process's, and a new app's Connection is handed it when it starts observing: the last
        // app's (a late one too) is none of this app's
        CommandsAckController.commandFinishedStatusFlow.value = null
        super.onCreate()
        // LicencesController and FobController (objects) attach to the web API connection of the app that first
        // uses them, once per process: a later app's new connection gets them too
        if (started) listOf(LicencesController, FobController).forEach { WebAPIConnection.attach(it) }
        started = true
    }

    private companion object {
        var started = false
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        stopKoin()
        // androidx.startup keeps its initializers' results once per process: the next test's app runs them again
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // SharedSettingsKt keeps the first app's preferences for the process: the next test's device has none
        com.ralvirex.driverapp.businesslogic.storage.getDelegate().edit().clear().commit()
        // DeviceSecurityController reads the device security file once per process: the next test's device has none
        com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController::class.java
            .getDeclaredField("innerDeviceSecurity").apply { isAccessible = true }
            .set(null, com.ralvirex.driverapp.businesslogic.devicesecurity.models.DeviceSecurity())
        // SocketClient keeps the message awaiting its ack for the process: the next test's app has none in flight
        com.ralvirex.driverapp.businesslogic.base.services.SocketClient.run { currentMessage = null; awaitingAckFlow.value = false }
        // SocketActivationController keeps the activation's state and its retry for the process: the next test's app activates anew
        SocketActivationController::class.java.run {
            (getDeclaredField("responseTimeoutJob").apply { isAccessible = true }.get(null) as Job?)?.cancel()
            getDeclaredField("state").apply { isAccessible = true }.set(null, SocketActivationController.ActivationState.Pending)
        }
        // TaxiStateController keeps the taxi's state for the process: the next test's app starts in MAIN
        com.ralvirex.driverapp.controllers.TaxiStateController::class.java.run { getDeclaredField("state").apply { isAccessible = true }.set(null, getDeclaredField("stateMain").apply { isAccessible = true }.get(null)) }
        stubs.mono.ShadowMainService.reset()
        // PreBookingBidController attaches to the web API connection of the app that first uses it, once per process: the next test's app makes its own
        com.ralvirex.driverapp.controllers.PreBookingBidController::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The command awaiting its ack is the process's: a new app awaits none
        AwaitResponseManager::class.java.getDeclaredField("inUse").apply { isAccessible = true }.setBoolean(AwaitResponseManager, false)
        // Connection's collectors of the process's flows go with the app; one that Robolectric's reset of the main
        // looper leaves waiting for the main thread would never pass the next app a value
        listOf(CommandStatusController.extendedCommandStatusFlow, MdtStatusController.extendMdtStatusChangeFlow,
            AutoPlotController.extendedSharedFlow, FormRequestController.extendedFormItemsFlow).forEach { flow ->
            @Suppress("UNCHECKED_CAST")
            (ExtendedSharedFlow::class.java.getDeclaredField("observers").apply { isAccessible = true }.get(flow) as MutableMap<Any, Job>)
                .apply { values.forEach { it.cancel() }; clear() }
        }
    }
}
