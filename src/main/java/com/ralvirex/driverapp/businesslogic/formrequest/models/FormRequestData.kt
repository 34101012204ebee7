/*
 * Describes one form field read from a request packet: its name, the value entered for it and a
 * format byte whose bits the getters decode.
 */
package com.ralvirex.driverapp.businesslogic.formrequest.models

import com.ralvirex.driverapp.businesslogic.base.datastructures.ByteReader
import com.ralvirex.driverapp.businesslogic.locale.controllers.EncodingController

/**
 * The low two bits of the format byte give the field type.
 */
private const val FORMAT_TYPE_MASK: UByte = 3u
private const val FIELD_TYPE_NUMERIC_NO_LEADING_ZEROS: UByte = 1u
private const val FIELD_TYPE_TEXT: UByte = 2u
private const val FORMAT_DECIMAL_PLACE_MASK: UByte = 120u
private const val FORMAT_PASSWORD: UByte = 4u

/**
 * The constructor is private, so instances come only from readBytes, with an empty value and
 * isPreset false.
 */
class FormRequestData private constructor(
    @JvmField val name: String,
    @JvmField var value: String,
    @JvmField val maxLength: Int,
    @JvmField var isPreset: Boolean,
    val fieldId: UByte,
    val formatByte: UByte
) {
    /**
     * For example, a format byte of 26 gives 26 and 3 = 2, so the field is text, and (26 and 120)
     * shr 3 = 3 decimal places.
     */
    val text: Boolean
        get() = (formatByte and FORMAT_TYPE_MASK) == FIELD_TYPE_TEXT

    // Decimal place count is held in bits 3..6 of the format byte
    val decimalPlaceCount: Int
        get() = (formatByte and FORMAT_DECIMAL_PLACE_MASK).toInt() shr 3

    /**
     * True for every type value other than 1, which includes text fields.
     */
    val allowLeadingZeros: Boolean
        get() = (formatByte and FORMAT_TYPE_MASK) != FIELD_TYPE_NUMERIC_NO_LEADING_ZEROS

    val password: Boolean
        get() = (formatByte and FORMAT_PASSWORD) != 0x00.toUByte()

    /**
     * Zero-extends the unsigned id, so a field id of 200 gives 200, not -56.
     */
    val id: Short
        get() = fieldId.toInt().toShort()

    companion object {
        // Reads the field id, the size (kept as maxLength), the format byte and the name length,
        // then that many name bytes.
        fun readBytes(reader: ByteReader): FormRequestData {
            val fieldId = reader.readUByte()
            val fieldSize = reader.readUByte()
            val fieldType = reader.readUByte()
            val fieldNameLength = reader.readUByte()
            val nameBytes = reader.readBytes(fieldNameLength.toInt())
            val fieldName = EncodingController.getString(nameBytes).replace("\\0", "")

            return FormRequestData(fieldName,"", fieldSize.toInt(), false, fieldId, fieldType)
        }
    }
}
