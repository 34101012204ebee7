package com.ralvirex.driverapp.history

import android.app.Application
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController.State
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveChallenges
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentiveImageLookUp
import com.ralvirex.driverapp.businesslogic.incentives.services.GetIncentivePerks
import com.ralvirex.driverapp.businesslogic.incentives.services.GetSuperJobCount
import com.ralvirex.driverapp.businesslogic.incentives.services.PostActivatePerk
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.dispatch.DispatchServer

/**
 * Job 58: the driver's challenges and their progress load from the dispatch web API, and a held perk
 * is activated (the server uses it up and the perk leaves the driver's list).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IncentivesJobTest {

    private lateinit var controller: IncentiveController

    @Before
    fun setUp() {
        WebApiOnStandIn.pointAtStandIn()
        // The session of an earlier sign-in has expired: the first call re-authenticates.
        ApiConfiguration.webApiToken = "expired"
        // The services ChallengesModule registers for the incentive screens.
        startKoin {
            modules(module {
                single { IncentiveController() }
                single { GetIncentiveChallenges() }
                single { GetIncentiveImageLookUp() }
                single { GetIncentivePerks() }
                single { PostActivatePerk() }
                single { GetSuperJobCount() }
            })
        }
        controller = IncentiveController()
    }

    @After
    fun tearDown() {
        stopKoin()
        DispatchServer.stop()
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(done())
    }

    @Test
    fun challengesShowTheirProgressAndAHeldPerkIsActivated() = runBlocking {
        DispatchServer.store().putRecord("driverchallengesprogress", JsonParser.parseString(
            """[{"challengeID":11,"name":"Weekly 10","description":"10 jobs","bookingsGoal":10,"currentBookingsCount":6,"isFrozen":false,
               "perk":{"name":"Skip the queue","imageID":1,"conditions":[]}},
               {"challengeID":12,"name":"Night owl","bookingsGoal":5,"currentBookingsCount":0,"isFrozen":true}]"""))

        controller.getChallengeList()
        waitUntil { controller.challenges.value.state != State.LOADING }
        val challenges = controller.challenges.value.data!!
        assertEquals(listOf("Weekly 10" to 6, "Night owl" to 0), challenges.map { it.name to it.progress })
        assertEquals(listOf(true, false), challenges.map { it.inProgress })
        assertTrue(challenges[1].frozen)

        controller.getMyPerks()
        val perk = controller.perks.value.data!!.single()
        controller.activatePerk(perk)

        assertEquals(State.SUCCESSFUL, controller.activatePerk.value.state)
        assertTrue(controller.perks.value.data!!.isEmpty())
        assertEquals("31", DispatchServer.store().record("perks/activated").asJsonArray[0].asString)
    }
}
