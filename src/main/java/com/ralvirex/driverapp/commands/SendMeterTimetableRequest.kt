/*
 * Requests the meter timetable; `execute()` returns true in both outcomes.
 */
package com.ralvirex.driverapp.commands

import android.os.Handler
import android.os.Looper
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverservice.IRalvirexServiceObserver

class SendMeterTimetableRequest : BaseCommand(R.string.request_meter_timetable) {
    override fun execute(): Boolean {
        // If the request is not sent, an ACK is posted to the main thread as though it had been,
        // so `onCommandSent` still runs.
        if(!Connection.requestMeterTimetable()) {
            Handler(Looper.getMainLooper()).post {
                Connection.onCommandSent(IRalvirexServiceObserver.CommsResult.ACK)
            }
        }
        return true
    }
}
