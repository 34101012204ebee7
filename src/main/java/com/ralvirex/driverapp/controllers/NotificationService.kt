/*
 * Contract for one kind of notification, keyed by its controller Type.
 */
package com.ralvirex.driverapp.controllers

interface NotificationService {
    fun show()
    fun type(): NotificationController.Type
    /**
     * Optional; the default leaves the notification in place.
     */
    fun cancel() {}
}
