package com.ralvirex.driverapp.businesslogic.workfilters.models

import kotlinx.serialization.Serializable

/**
 * A capability's colour as red, green and blue components (0-255). Equal components make equal
 * models: a colour picked from the palette matches the same colour the server sent.
 */
@Serializable
data class ColourModel(var r: Int = 0, var g: Int = 0, var b: Int = 0)
