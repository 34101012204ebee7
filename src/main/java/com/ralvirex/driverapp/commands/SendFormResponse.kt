/*
 * Sends a form response by delegating entirely to `FormRequestController`, which receives no
 * arguments from this command.
 */
package com.ralvirex.driverapp.commands

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.formrequest.controllers.FormRequestController

class SendFormResponse : BaseCommand(R.string.login_pin) {
    override fun execute(): Boolean {
        return FormRequestController.sendFormResponse()
    }
}
