/*
 * Pairs each of the three voice commands with a lowercase string key.
 */
package com.ralvirex.driverapp.controllers

enum class VoiceCommands(val key: String)
{
    ACCEPT("accept"),
    REJECT("reject"),
    CANCEL("cancel")
}
