package com.ralvirex.driverapp.businesslogic.emergency

import com.ralvirex.driverapp.businesslogic.gps.models.MapPoint
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.MessageDbHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import stubs.dispatch.DispatchServer

/**
 * The base's emergency messages on the main screen: its copy of the driver's own emergency (raised from the
 * toolbar) is not kept as an emergency to show, while another car's emergency is kept with its position and
 * its text is kept with the driver's messages from the office.
 */
@RunWith(RobolectricTestRunner::class)
class EmergencyTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    @Test
    fun ownEmergencyIsNotKeptAnotherCarsIs() {
        val main = MainScreen.open()
        val udp = DispatchServer.udp()
        main.onOptionsItemSelected(RoboMenuItem(DrawerItem.EmergencyIcon.menuId))
        MainScreen.overflowClick(main, DrawerItem.EmergencyConfirm)
        // the base answers the Emergency command (999) with its Emergency message naming this car
        assertTrue(StartHarness.pumpUntil { udp.received().any { it.command == 999 } })
        StartHarness.pump(1000)
        assertFalse(EmergencyController.hasEmergency())

        udp.sendEmergency(1, 9, 1000, 2000, "Car 9 needs help")
        assertTrue(StartHarness.pumpUntil { EmergencyController.hasEmergency() })
        assertEquals(MapPoint(1000, 2000), EmergencyController.getEmergencyLocation())
        assertTrue(StartHarness.pumpUntil { MessageDbHelper.getMessages(1, Int.MAX_VALUE).any { it.message == "Car 9 needs help" } })
    }
}
