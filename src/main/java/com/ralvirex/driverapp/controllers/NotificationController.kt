/*
 * Creates a notification channel for every Type when constructed, then routes show and cancel
 * requests to whichever registered NotificationService reports that type. Both the services and
 * the channel creator are looked up from Koin's root scope.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.R
import org.koin.core.component.KoinComponent

class NotificationController : KoinComponent {
    /**
     * Resolved on first use, so services registered in Koin after construction are still found.
     */
    private val notificationServices: List<NotificationService> by lazy {
        getKoin().scopeRegistry.rootScope.getAll()
    }

    private val notificationChannelServices: NotificationChannelCreator by lazy {
        getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * Runs once per controller instance and forces the lazy channel creator, so a
     * NotificationChannelCreator must be registered before construction.
     */
    init {
        Type.values().forEach {
            notificationChannelServices.createChannel(it.channelId, it.channelName, it.description)
        }
    }

    enum class Type(val channelId: String, val channelName: Int, val description: Int) {
        JobOffer(
            channelId = "JOB_OFFER_CHANNEL_ID",
            channelName = R.string.job_offer_channel_name,
            description = R.string.channel_description
        ),
        FobOffer(
            channelId = "FOB_CHANNEL_ID",
            channelName = R.string.fob_eligible_channel_name,
            description = R.string.channel_description
        ),
        PrebookMode(
            channelId = "PREBOOK_CHANNEL_ID",
            channelName = R.string.bidding_channel_name,
            description = R.string.channel_description
        ),
        FobEligible(
            channelId = "FOB_CHANNEL_ID",
            channelName = R.string.fob_eligible_channel_name,
            description = R.string.channel_description
        )
    }

    /**
     * Only the first service whose type matches is used; with no match nothing happens.
     */
    fun showNotification(type: Type) {
        notificationServices.firstOrNull { it.type() == type }?.show()
    }

    fun cancelNotification(type: Type) {
        notificationServices.firstOrNull { it.type() == type }?.cancel()
    }
}
