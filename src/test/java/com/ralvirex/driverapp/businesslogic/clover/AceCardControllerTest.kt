package com.ralvirex.driverapp.businesslogic.clover

import com.google.gson.JsonParser
import com.ralvirex.driverapp.businesslogic.base.controllers.Authenticate
import com.ralvirex.driverapp.businesslogic.base.controllers.RetryController
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/** Job 48: the ACE card the driver types is checked with the office for the current booking. */
@RunWith(RobolectricTestRunner::class)
class AceCardControllerTest {
    private val web = WebApiOnStandIn()

    @Before
    fun setUp() {
        web.start()
        DispatchServer.store().putRecord("activebooking", JsonParser.parseString("""[{"BookingId": 5001}]"""))
        DispatchServer.store().putRecord("acecards", JsonParser.parseString("""["123456789012"]"""))
    }

    @After
    fun tearDown() = web.stop()

    @Test
    fun aKnownCardIsAcceptedAndAnUnknownOneRefused() = runBlocking {
        assertEquals(0, Authenticate.perform()!!.error) // the driver is logged on by then
        val controller = AceCardController()
        val states = mutableListOf<AceCardController.State>()
        val collecting = launch(Dispatchers.Unconfined) { controller.checkAceCard.collect { states += it.state } }
        // A refused card is an error the client offers to retry; the driver answers "No" (RetryInterrupt).
        var prompts = 0
        val driver = launch {
            RetryController.requestsSharedFlow.collect { (id, _) ->
                prompts++
                while (true) {
                    RetryController.popCallback(id)?.let { it(Result.success(false)); return@collect }
                    delay(10)
                }
            }
        }

        controller.checkAceCard(5001, "123456789012")
        controller.checkAceCard(5001, "999")
        controller.checkAceCard(0, "123456789012") // no booking: refused without asking the office
        collecting.cancel()
        driver.cancel()

        assertEquals(
            listOf(
                AceCardController.State.LOADING, AceCardController.State.SUCCESSFUL,
                AceCardController.State.LOADING, AceCardController.State.ERROR,
                AceCardController.State.LOADING, AceCardController.State.ERROR,
            ),
            states,
        )
        assertEquals(1, prompts)
        assertEquals(2, DispatchServer.store().requests().count { it.path.endsWith("validateACEcard", ignoreCase = true) })
    }
}
