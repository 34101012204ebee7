/*
 * Declares retry hooks for two response types: implementers must supply the overloads that return
 * a nullable UUID, while the UUID-taking overloads default to doing nothing.
 */
package com.ralvirex.driverapp.viewmodel.interfaces

import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import java.util.UUID

interface RetryProvider {
    fun retry(response: WebAPIConnection.ResponseObject) : UUID?
    fun retry(response: RalvirexMessenger.ResponseObject) : UUID?

    fun retry(response: WebAPIConnection.ResponseObject, uuid: UUID) = Unit
    /**
     * Overriding is optional, since the default body ignores both arguments.
     */
    fun retry(response: RalvirexMessenger.ResponseObject, uuid: UUID) = Unit
}
