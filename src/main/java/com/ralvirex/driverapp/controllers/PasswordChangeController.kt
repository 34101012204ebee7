/*
 * Exposes the authentication password-change results, wrapped in an ExtendedSharedFlow.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow

object PasswordChangeController{
    @JvmField
    val extendedPasswordChangeResultFlow = ExtendedSharedFlow(AuthenticationController.passwordChangeResultFlow)
}
