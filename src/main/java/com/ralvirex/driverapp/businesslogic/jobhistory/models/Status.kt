package com.ralvirex.driverapp.businesslogic.jobhistory.models

import kotlinx.serialization.Serializable

/**
 * Why a job left the driver's list (the job history's archiveReason).
 */
@Serializable
enum class Status {
    Completed,
    Cancelled,
    NoJob,
    None,
}
