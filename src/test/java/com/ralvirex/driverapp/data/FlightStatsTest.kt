package com.ralvirex.driverapp.data

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A flight's arrival as the flight status answer gives it: the scheduled time against the estimate shows the delay.
 */
class FlightStatsTest {

    @Test
    fun scheduledArrivalStaysTheTimetabledOneWhenOnlyAnUpdatedTimeCame() {
        val flight = Gson().fromJson("""{"GetFlightsStatusResult": {"Content": [{"Status": "En Route",
            "ArrivalTime": {"Utc": "2026-12-16 10:05:00.000"}, "UpdatedArrivalTime": {"Utc": "2026-12-16 10:25:00.000"}}]}}""",
            FlightStats::class.java).content[0]

        assertEquals(20 * 60_000L, flight.estimatedArrivalTime.timeInMillis - flight.scheduledArrivalTime.timeInMillis)
    }
}
