package com.ralvirex.driverapp.businesslogic.jobhistory.models

import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob.JobInfoField
import kotlinx.serialization.Serializable

/**
 * One page of a job's info items.
 */
@Serializable
class JobInfoItems(val items: MutableList<JobInfoItem> = mutableListOf()) {
    /**
     * Index of the first item with this field, or -1 when the page has none.
     */
    fun getItemIndex(field: JobInfoField): Int = items.indexOfFirst { it.fieldId == field }
}
