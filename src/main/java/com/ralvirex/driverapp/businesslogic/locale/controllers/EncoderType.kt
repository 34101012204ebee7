/*
 * Selects a fixed decoding that getString uses instead of the code-page charset.
 */
package com.ralvirex.driverapp.businesslogic.locale.controllers

enum class EncoderType {
    UTF8, ASCII
}
