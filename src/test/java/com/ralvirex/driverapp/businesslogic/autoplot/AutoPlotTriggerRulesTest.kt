/*
 * Calls check directly on fresh trigger objects, passing a position, a fix flag and a status zone,
 * and asserts each result in turn. Each step therefore depends on the state the earlier calls left
 * behind. The timed triggers are driven by real 80 ms sleeps against their 50 ms limits.
 */
package com.ralvirex.driverapp.businesslogic.autoplot

import com.ralvirex.driverapp.businesslogic.gps.models.AutoPlotPosition
import com.ralvirex.driverapp.businesslogic.gps.models.ExpandedGpsState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** When each autoplot trigger fires. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AutoPlotTriggerRulesTest {
    private val inZone7 = AutoPlotPosition(utcTime = 1, state = ExpandedGpsState.SatelliteFix3D, suggestedZone = 7)

    @Test
    fun proximityFiresOnTheSecondValidFixOutsideTheStatusZone() {
        val trigger = AutoPlotProximityTrigger()
        assertEquals(false, trigger.check(inZone7, true, 3))
        assertEquals(false, trigger.check(inZone7, true, 7)) // same zone: not counted, count kept
        assertEquals(false, trigger.check(inZone7, false, 3)) // no fix: not counted
        // This is the second counted call, after the zone-3 call at the start, so the trigger
        // fires.
        assertEquals(true, trigger.check(inZone7, true, 3))
        assertEquals(false, trigger.check(inZone7.copy(suggestedZone = 0), true, 3)) // zone 0 never counts
    }

    @Test
    fun timeAndInvalidGpsTriggersFireOnlyAfterTheirTime() {
        val time = AutoPlotTimeTrigger(refreshTime = 50)
        val invalid = AutoPlotInvalidGpsTrigger(invalidTime = 50)
        assertEquals(false, time.check(inZone7, true, 0))
        assertEquals(false, invalid.check(inZone7, false, 0))
        Thread.sleep(80)
        assertEquals(false, invalid.check(inZone7, true, 0)) // a valid fix restarts the invalid-GPS wait
        assertEquals(true, time.check(inZone7, true, 0))
        assertEquals(false, time.check(inZone7, true, 0)) // firing restarts the clock
        Thread.sleep(80)
        // Eighty milliseconds of invalid fixes since the valid one restarted the wait is past the
        // 50 ms limit.
        assertEquals(true, invalid.check(inZone7, false, 0))
    }
}
