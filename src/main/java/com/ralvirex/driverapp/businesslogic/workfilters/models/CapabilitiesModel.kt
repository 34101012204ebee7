/*
 * A serializable capability entry with a name, a code and an optional colour. Equality and hash
 * cover all three fields, so two entries with the same code but different colours are unequal.
 * @JvmField exposes the fields directly as Java fields.
 */
package com.ralvirex.driverapp.businesslogic.workfilters.models

import kotlinx.serialization.Serializable

@Serializable
class CapabilitiesModel {
    @JvmField var name: String? = null
    @JvmField var code: String? = null
    @JvmField var colour: ColourModel? = null


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CapabilitiesModel

        if (name != other.name) return false
        if (code != other.code) return false
        if (colour != other.colour) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (code?.hashCode() ?: 0)
        result = 31 * result + (colour?.hashCode() ?: 0)
        return result
    }
}
