/*
 * Immutable record pairing a tag byte and an int name with a value, an optional stage type, and a
 * show-before-accept flag.
 */
package com.ralvirex.driverapp.util

import com.ralvirex.driverservice.RalvirexJob

data class JobDataItem(
    val tag: Byte,
    val name: Int,
    val value: String,
    val stageType: RalvirexJob.StageType?,
    val isShowBeforeAccept: Boolean
)
