package com.ralvirex.driverapp.meter

import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverservice.DeviceSecurityHolder
import com.ralvirex.driverservice.RalvirexInitState
import stubs.mono.DriverService

/** The app bound to the Mono stand-in of an activated device whose driver accepted the disclaimer (init READY). */
object ReadyDriverService {
    fun connect(setUp: DriverService.() -> Unit = {}): DriverService {
        DriverService.get().apply {
            deviceSecurity = DeviceSecurityHolder().apply { iCurrentProgramId = 1 }
            disclaimerAccepted = true
            setUp()
        }
        val service = OffersTestSupport.connect()
        check(StartHarness.pumpUntil { service.initState == RalvirexInitState.READY }) { "driver service not ready" }
        return service
    }
}
