/*
 * Sends a given command code tagged with the job stage that was current when the command object
 * was built.
 */
package com.ralvirex.driverapp.commands

import androidx.annotation.StringRes
import com.ralvirex.driverapp.businesslogic.taxidatasource.Commands
import com.ralvirex.driverapp.controllers.JobController

class SendCommand(
    @StringRes commandName: Int,
    private val command: Int
) : BaseCommand(commandName) {

    /**
     * Read once at construction, so a stage change before `execute()` runs does not change the
     * stage that is sent.
     */
    private val stage = JobController.currentStageIndex

    override fun execute(): Boolean {
        // `toUByte()` keeps only the low 8 bits, so stage 256 would be sent as 0.
        return Commands.sendCommand(command, stage.toUByte())
    }
}
