package com.ralvirex.driverapp.controllers

interface NotificationChannelCreator {
    /**
     * name and description are string resource ids, not literal text.
     */
    fun createChannel(channelId: String, name: Int, description: Int)
}
