/*
 * Base for one-shot commands: the `commandName` string resource names the command, and each
 * subclass sends one request in `execute()` and returns that send's Boolean.
 */
package com.ralvirex.driverapp.commands

import androidx.annotation.StringRes
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import java.util.UUID

abstract class BaseCommand(
    @StringRes val commandName: Int
) {
    var messageId: UUID? = null
    var doAfter: MainNetworkViewModel.DoAfterHolder<RalvirexMessenger.ResponseObject>? = null

    /**
     * Defaults to true; of the commands shown, only `SetMeterState` returns false.
     */
    open fun requiresInternet() = true
    abstract fun execute(): Boolean
}
