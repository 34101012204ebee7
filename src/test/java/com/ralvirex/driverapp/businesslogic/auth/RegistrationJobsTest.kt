package com.ralvirex.driverapp.businesslogic.auth

import android.app.Application
import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController
import com.ralvirex.driverapp.businesslogic.auth.models.CloudActivationStatus
import com.ralvirex.driverapp.businesslogic.auth.models.DriverLogOnError
import com.ralvirex.driverapp.businesslogic.auth.services.AuthenticationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * Jobs 4, 5 and 12 as far as the registration service: what the app sends from
 * AuthenticationController/AuthenticationService to the registration stand-in and reads back.
 * (Application: the plain one until MainApplication is in the build; the whole start-up flow through
 * SplashActivity is in src/test/pending/start until then.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegistrationJobsTest {

    @Before
    fun setUp() {
        DispatchServer.start()
    }

    /** Job 4: an unknown activation code comes back as such. */
    @Test
    fun unknownActivationCodeIsRefused() {
        val result = runBlocking { AuthenticationService.performActivation("WRONG-CODE1-23456", false) }

        assertEquals(CloudActivationStatus.UnknownCode, result!!.driverActivationStatus)
    }

    /** Job 5: a wrong password comes back as invalid credentials. */
    @Test
    fun wrongPasswordIsRefused() {
        val result = runBlocking { AuthenticationService.performLogon("driver1@fleet.example", "not-the-password", true, false) }

        assertEquals(DriverLogOnError.InvalidCredentials, result!!.driverLogOnStatus)
    }

    /** Job 12: the registration service hands an activated device its web API and data channel end points. */
    @Test
    fun endPointsComeFromTheRegistrationService() {
        val endPoints = runBlocking {
            AuthenticationService.performLogon("driver1@fleet.example", "Secret123", true, false)
            AuthenticationController.getEndpoints()
        }!!

        assertTrue(endPoints.webApiEndPoints.isNotEmpty())
        assertTrue(endPoints.dataChannelEndPoints.isNotEmpty())
    }
}
